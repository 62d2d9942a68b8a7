/*
 * Holds network parameter settings and answers two questions about the notary list; both answers
 * are false for an empty list.
 */
package com.r3.enm.nsconfig.runtime

abstract class RuntimeNetworkParametersConfig constructor(
        val minimumPlatformVersion: AbstractPrimWrapper<Int>,
        val notaries: List<RuntimeNotaryConfig>,
        val maxMessageSize: AbstractPrimWrapper<Int>,
        val maxTransactionSize: AbstractPrimWrapper<Int>,
        val eventHorizonDays: AbstractPrimWrapper<Int>,
        val whitelistContracts: RuntimeWhitelistContractsConfig,
        val packageOwnership: List<RuntimePackageOwnershipConfig>,
        val parametersUpdate: RuntimeNetworkParametersUpdateConfig?,
        val epoch: AbstractPrimWrapper<Int>
):RuntimeConfig(){
    /**
     * True once any notary returns a non-null node info file; the scan stops at the first such
     * notary.
     */
    fun requiresRootTrustStore():Boolean{
        return notaries.any { it.notaryNodeInfoFile() != null }
    }
    /**
     * Same scan, but true as soon as a notary has an X500 name.
     */
    fun requiresIdentityManagerCommunication():Boolean{
        return notaries.any {it.notaryX500Name()!=null}
    }
}
