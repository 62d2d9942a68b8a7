/*
 * Decides whether the newest stored network parameters still need signing and, if they do,
 * packages them with any scheduled update for a signer. The single public method reads the latest
 * parameters, then the current update, and checks that both refer to the same parameters hash. It
 * returns null when nothing is stored or when the latest set is already signed.
 */
package com.r3.enm.nsrepository

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.nspersistence.networkmap.NetworkParametersEntity
import com.r3.enm.nspersistence.networkmap.ParametersUpdateEntity
import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData

/**
 * This class is responsible for producing the latest unsigned [NetworkParameters] and [ParametersUpdate].
 */
class NetworkParametersRetriever(
        private val networkMapStorage: NetworkMapStorage,
        ctx_: LoggingContext) : ENMLoggable {

    override val ctx: LoggingContext = ctx_.subContext("NetworkParametersRetriever")

    /**
     * Retrieves latest unsigned [NetworkParameters] and [ParametersUpdate].
     * @return [UnsignedNetworkParametersData] or null if there is nothing to sign.
     * @throws IllegalStateException if there is an inconsistency in the persistence.
     */
    fun getLatestUnsignedNetworkParameters(): UnsignedNetworkParametersData? {
        // Empty storage is not an error here: the method logs and returns null before looking for
        // an update.
        val latestNetworkParametersEntity = networkMapStorage.getLatestNetworkParameters() ?: run {
            opsLogger.info("No network parameters to sign")
            return null
        }

        val parametersUpdate = networkMapStorage.getCurrentParametersUpdate()

        // An update scheduled for a different parameter set than the latest one makes this throw
        // IllegalStateException, so the returned hash and the update never disagree.
        check(parametersUpdate == null || hashMatches(parametersUpdate, latestNetworkParametersEntity)) {
            "The latest network parameters differ from the scheduled parameter update"
        }

        return when (latestNetworkParametersEntity.isSigned) {
            true -> {
                opsLogger.info("No unsigned network parameters")
                null
            }
            false -> {
                // The update field stays null when no update is scheduled.
                UnsignedNetworkParametersData(
                        networkParameters = latestNetworkParametersEntity.networkParameters,
                        hash = latestNetworkParametersEntity.hash,
                        parametersUpdate = parametersUpdate?.toParametersUpdate()
                )
            }
        }
    }

    private fun hashMatches(parametersUpdateEntity: ParametersUpdateEntity,
                            networkParametersEntity: NetworkParametersEntity): Boolean {
        return parametersUpdateEntity.networkParameters.hash == networkParametersEntity.hash
    }
}
