/*
 * Answers the shared supported-versions RPC with a fixed list holding only version "1". It
 * declares no permission, and handle ignores its token and user info, which may be null.
 */
package com.r3.enm.services.identitymanager.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetAllSupportedVersionsRequestV1
import com.r3.enm.admin.api.GetAllSupportedVersionsResponseV1
import com.r3.enm.admin.api.RpcServerFunction

class GetAllSupportedIdentityManagerVersionsV1 : RpcServerFunction<GetAllSupportedVersionsRequestV1> {

    override val name = "v1/Common:GetAllSupportedVersions"
    override val requestClazz = GetAllSupportedVersionsRequestV1::class.java

    override fun handle(authenticationToken: String?, userInfo: UserInfo?, request: GetAllSupportedVersionsRequestV1): GetAllSupportedVersionsResponseV1 {
        // The list is hard-coded, so supporting another version means changing this literal.
        return GetAllSupportedVersionsResponseV1(listOf("1"))
    }
}
