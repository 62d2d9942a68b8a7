/*
 * Answers an RPC that lists every issuer a revocation list can be asked for. The configured
 * identity manager issuer comes first, followed by the keys of the optional map of preloaded list
 * bytes.
 */
package com.r3.enm.services.identitymanager.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetCertificateRevocationListIssuersRequestV1
import com.r3.enm.admin.api.GetCertificateRevocationListIssuersResponseV1
import com.r3.enm.admin.api.Response
import com.r3.enm.admin.api.RpcUserFunction

class GetCertificateRevocationListIssuersV1(private val crlBytesMap: Map<String, ByteArray>?,
                                            private val identityManagerIssuer: String)
    : RpcUserFunction<GetCertificateRevocationListIssuersRequestV1> {

    override val name = "v1/IdentityManager:GetCertificateRevocationListIssuers"

    override val permission = "IM/GetCrlIssuers"

    override val requestClazz = GetCertificateRevocationListIssuersRequestV1::class.java

    override fun getObj(request: GetCertificateRevocationListIssuersRequestV1) = "global"

    override fun handle(authenticationToken: String,
                        userInfo: UserInfo,
                        request: GetCertificateRevocationListIssuersRequestV1)
            : Response {

        // With issuer "IM" and map keys "A","B", the result is ["IM","A","B"]. A null map gives
        // just ["IM"], and a map key equal to the issuer is not removed, so it appears twice.
        return GetCertificateRevocationListIssuersResponseV1(listOf(identityManagerIssuer) + (crlBytesMap?.keys?.toList() ?: emptyList()))
    }
}
