/*
 * Answers an RPC that returns the encoded revocation list of one issuer. Bytes preloaded in a map
 * keyed by issuer are preferred over the list held in revocation list storage.
 */
package com.r3.enm.services.identitymanager.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetCertificateRevocationListRequestV1
import com.r3.enm.admin.api.GetCertificateRevocationListResponseV1
import com.r3.enm.admin.api.Response
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.nspersistence.CertificateRevocationListStorage

class GetCertificateRevocationListV1(private val revocationListStorage: CertificateRevocationListStorage,
                                     private val crlBytesMap: Map<String, ByteArray>?)
    : RpcUserFunction<GetCertificateRevocationListRequestV1> {

    override val name = "v1/IdentityManager:GetCertificateRevocationList"

    override val permission = "IM/GetCrl"

    override val requestClazz = GetCertificateRevocationListRequestV1::class.java

    override fun getObj(request: GetCertificateRevocationListRequestV1) = "global"

    override fun handle(authenticationToken: String,
                        userInfo: UserInfo,
                        request: GetCertificateRevocationListRequestV1)
            : Response {
        val issuer = request.issuer
        // A map hit wins even when storage also holds a list for that issuer. When the map is null
        // or lacks the issuer and storage returns null, the response carries null rather than
        // failing.
        val crl = crlBytesMap?.get(issuer) ?: revocationListStorage.getCertificateRevocationList(issuer)?.encoded
        return GetCertificateRevocationListResponseV1(crl)
    }
}
