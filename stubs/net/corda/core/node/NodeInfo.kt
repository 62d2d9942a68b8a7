// Stand-in for the ledger platform's net.corda.core.node API: node descriptions and network
// parameters.
package net.corda.core.node

import net.corda.core.crypto.SecureHash
import net.corda.core.identity.Party
import net.corda.core.identity.PartyAndCertificate
import net.corda.core.utilities.NetworkHostAndPort
import java.security.PublicKey
import java.time.Duration
import java.time.Instant

data class NodeInfo(
        val addresses: List<NetworkHostAndPort>,
        val legalIdentitiesAndCerts: List<PartyAndCertificate>,
        val platformVersion: Int,
        val serial: Long
) {
    /** Computed on each call, so it is not part of the serialized form. */
    val legalIdentities: List<Party> get() = legalIdentitiesAndCerts.map { it.party }
}

data class NotaryInfo(val identity: Party, val validating: Boolean)

data class NetworkParameters(
        val minimumPlatformVersion: Int,
        val notaries: List<NotaryInfo>,
        val maxMessageSize: Int,
        val maxTransactionSize: Int,
        val modifiedTime: Instant,
        val epoch: Int,
        val whitelistedContractImplementations: Map<String, List<SecureHash>>,
        val eventHorizon: Duration,
        val packageOwnership: Map<String, PublicKey>
)
