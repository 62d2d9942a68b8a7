/*
 * Answers the common supported-versions query with a fixed list. Unlike the user functions, it
 * declares no permission or getObj.
 */
package com.r3.enm.services.networkmap.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetAllSupportedVersionsRequestV1
import com.r3.enm.admin.api.GetAllSupportedVersionsResponseV1
import com.r3.enm.admin.api.RpcServerFunction

class GetAllSupportedNetworkMapVersionsV1 : RpcServerFunction<GetAllSupportedVersionsRequestV1> {
    override val name: String = "v1/Common:GetAllSupportedVersions"
    override val requestClazz: Class<GetAllSupportedVersionsRequestV1> = GetAllSupportedVersionsRequestV1::class.java

    override fun handle(authenticationToken: String?, userInfo: UserInfo?, request: GetAllSupportedVersionsRequestV1): GetAllSupportedVersionsResponseV1 {
        // Token, user and request are all ignored and may be null here, so the answer is always
        // the single version "1".
        return GetAllSupportedVersionsResponseV1(listOf("1"))
    }
}
