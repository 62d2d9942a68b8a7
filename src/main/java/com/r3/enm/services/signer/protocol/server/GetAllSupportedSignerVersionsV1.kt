/*
 * RPC function that reports the supported signer API versions. It answers every request with the
 * fixed list "1" and "2" and ignores the token, the user info and the request.
 */
package com.r3.enm.services.signer.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetAllSupportedVersionsRequestV1
import com.r3.enm.admin.api.GetAllSupportedVersionsResponseV1
import com.r3.enm.admin.api.RpcServerFunction

class GetAllSupportedSignerVersionsV1 : RpcServerFunction<GetAllSupportedVersionsRequestV1> {
    override val requestClazz: Class<GetAllSupportedVersionsRequestV1>
            = GetAllSupportedVersionsRequestV1::class.java

    override val name = "v1/Common:GetAllSupportedVersions"

    override fun handle(authenticationToken: String?, userInfo: UserInfo?, request: GetAllSupportedVersionsRequestV1) =
        GetAllSupportedVersionsResponseV1(listOf("1", "2"))
}
