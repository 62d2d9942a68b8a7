package com.r3.enm.nsrepository

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.nsutils.nodeCertificate
import com.r3.enm.servicesapi.networkmap.payload.NodeInfoHashes
import com.r3.enm.servicesclients.revocation.RevocationServiceClient
import net.corda.core.crypto.SecureHash
import net.corda.core.node.NodeInfo
import net.corda.core.serialization.serialize
import java.security.cert.X509CRL
import java.util.concurrent.TimeUnit

/**
 * Hashes the stored public and private node infos and leaves out any node whose certificate
 * appears in the issuer's CRL, when a revocation client is set.
 */
class NodeInfoRetriever(
        private val networkMapStorage: NetworkMapStorage,
        private val issuer: String,
        private val revocationClient: RevocationServiceClient? = null,
        ctx_: LoggingContext
) : ENMLoggable {
    override val ctx: LoggingContext = ctx_.subContext(this::class.simpleName!!)

    companion object {
        // Timeout to be used for short-lived operations, such as calling the Revocation service.
        private const val SHORT_TIMEOUT_SECONDS = 5L
    }

    fun getNodeInfoHashes(): NodeInfoHashes {

        // Process is:
        // * Fetch latest CRL from Revocation Service.
        // * Fetch all generated node info files
        // * For all node info files: check if they exist in the CRL
        // * For all node info files that are not revoked, generate their hash.
        // * Generate list of entries

        val crl = if (revocationClient == null) {
            // Without a revocation client no CRL is checked, so every stored node info is hashed,
            // revoked or not.
            null
        } else {
            opsLogger.info("Retrieving $issuer CRL from revocation service.")
            try {
                revocationClient.crlRetrieval(issuer, SHORT_TIMEOUT_SECONDS, TimeUnit.SECONDS).crl
            } catch (e: Exception) {
                // Any failure, including the 5-second timeout, ends the whole call. It never falls
                // back to returning unfiltered hashes.
                throw CrlRetrievalException("The Identity Manager CRL cannot be successfully retrieved from the Revocation service. Please check that the Identity Manager is accessible from the Network Map.")
            }
        }

        val nodeInfos = networkMapStorage.getNodeInfos()
        val publicNodeInfoHashes = getFilteredHashes(crl, nodeInfos.publicNodeInfos)
        // Each private network keeps its own key, and every list is filtered against the same CRL.
        val privateNodeInfoHashes = nodeInfos.privateNodeInfos.mapValues { getFilteredHashes(crl, it.value) }
        return NodeInfoHashes(publicNodeInfoHashes, privateNodeInfoHashes)
    }

    /**
     * Output order follows input order. Each hash is of the serialized NodeInfo, so any change to
     * the info gives a new hash.
     */
    private fun getFilteredHashes(doormanCrl: X509CRL?, nodeInfos: List<NodeInfo>): List<SecureHash> {
        // Revoked nodes are always excluded.
        return (
                if (doormanCrl != null) nodeInfos.filter { !doormanCrl.isRevoked(nodeCertificate(it)) }
                else nodeInfos
        ).map { it.serialize().hash }

    }
}
