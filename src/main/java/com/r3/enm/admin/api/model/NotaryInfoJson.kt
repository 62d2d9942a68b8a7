package com.r3.enm.admin.api.model

import net.corda.core.crypto.Crypto
import net.corda.core.identity.CordaX500Name
import net.corda.core.identity.Party
import net.corda.core.node.NotaryInfo

/**
 * JSON representation of [NotaryInfo].
 *
 * @param legalName Corda X500 Principal of the Party acting as the notary.
 * @param owningKey Encoded public key used for notary's signature verification.
 * @param validating Whether the notary is validating.
 */
data class NotaryInfoJson(
        val legalName: String,
        val owningKey: ByteArray,
        val validating: Boolean
) {
    /**
     * Rebuilds the Party from the stored name and key bytes; parsing fails on a malformed X500
     * name or an undecodable key.
     */
    fun toNotaryInfo() = NotaryInfo(Party(CordaX500Name.parse(legalName), Crypto.decodePublicKey(owningKey)), validating)
    companion object {
        // The key is stored as its encoded bytes so that toNotaryInfo can decode it back into the
        // same public key.
        fun fromNotaryInfo(notaryInfo: NotaryInfo) =
                NotaryInfoJson(
                        legalName = notaryInfo.identity.name.x500Principal.name,
                        validating = notaryInfo.validating,
                        owningKey = notaryInfo.identity.owningKey.encoded)
    }
}
