/*
 * Gathers zone-wide signing material for one RPC call: certificate signing requests, certificate
 * revocation requests and the current certificate revocation list. Each comes from a static helper
 * of another signer function, and nothing in the request is read.
 */
package com.r3.enm.services.signer.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.signer.process.SignerProcessStorage
import com.r3.enm.admin.api.GetZoneMaterialRequestV1
import com.r3.enm.admin.api.GetZoneMaterialResponseV1
import com.r3.enm.admin.api.RpcUserFunction
import net.corda.core.serialization.serialize

@Suppress("Unused")
class GetZoneMaterialV1(private val signerProcessStorage: SignerProcessStorage) : RpcUserFunction<GetZoneMaterialRequestV1> {
    override val requestClazz: Class<GetZoneMaterialRequestV1> = GetZoneMaterialRequestV1::class.java
    override val name: String = "v1/Signer:GetZoneMaterial"
    override val permission: String = "Signer/GetZoneMaterials"

    override fun getObj(request: GetZoneMaterialRequestV1) = "global"

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: GetZoneMaterialRequestV1): GetZoneMaterialResponseV1 {
        val certificateSigningRequests = GetCertificateSigningRequestsV1.getCertificateSigningRequests(signerProcessStorage)
        val certificateRevocationRequests = GetCertificateRevocationRequestsV1.getCertificateRevocationRequests(signerProcessStorage)
        // The CRL is sent in two forms: its encoded bytes and the hash of its Corda-serialized
        // form rendered as a string. When there is no current list, both values are null.
        val (rawCrl, crlHash) = GetCurrentCertificateRevocationListV1.getCertificateRevocationList(signerProcessStorage)?.let { Pair(it.encoded, it.serialize().hash.toString()) }
                ?: Pair(null, null)

        return GetZoneMaterialResponseV1(certificateSigningRequests, certificateRevocationRequests, rawCrl, crlHash)
    }

}
