// Stand-in for the ledger platform's net.corda.nodeapi.internal API: node infos signed by each of
// their legal identities.
package net.corda.nodeapi.internal

import net.corda.core.crypto.Crypto
import net.corda.core.crypto.DigitalSignature
import net.corda.core.node.NodeInfo
import net.corda.core.serialization.SerializedBytes
import net.corda.core.serialization.deserialize
import net.corda.core.serialization.serialize
import java.security.PublicKey
import java.security.SignatureException

/** [raw] signed by each legal identity's key, [signatures] in the order of the legal identities. */
class SignedNodeInfo(val raw: SerializedBytes<NodeInfo>, val signatures: List<DigitalSignature>) {
    /** Deserializes [raw] and checks every signature; a missing or wrong one throws SignatureException. */
    fun verified(): NodeInfo {
        val nodeInfo = raw.deserialize()
        val identities = nodeInfo.legalIdentities
        if (identities.size != signatures.size) {
            throw SignatureException("Expected ${identities.size} signatures, one per legal identity, but found ${signatures.size}")
        }
        identities.zip(signatures).forEach { (identity, signature) ->
            if (!Crypto.doVerify(identity.owningKey, signature.bytes, raw.bytes)) {
                throw SignatureException("Invalid signature by the identity key of ${identity.name}")
            }
        }
        return nodeInfo
    }
}

class NodeInfoAndSigned private constructor(val nodeInfo: NodeInfo, val signed: SignedNodeInfo) {
    /** Verifies [signedNodeInfo]; throws SignatureException if it does not check out. */
    constructor(signedNodeInfo: SignedNodeInfo) : this(signedNodeInfo.verified(), signedNodeInfo)

    /** Serializes [nodeInfo] and has [signer] sign it once per legal identity key. */
    constructor(nodeInfo: NodeInfo, signer: (PublicKey, SerializedBytes<NodeInfo>) -> DigitalSignature) :
            this(nodeInfo, nodeInfo.serialize().let { raw -> SignedNodeInfo(raw, nodeInfo.legalIdentities.map { signer(it.owningKey, raw) }) })
}
