/*
 * Answers the version-support query with a fixed list of supported versions.
 */
package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetAllSupportedVersionsRequestV1
import com.r3.enm.admin.api.GetAllSupportedVersionsResponseV1
import com.r3.enm.admin.api.RpcServerFunction

class GetAllSupportedZoneServiceVersionsV1 : RpcServerFunction<GetAllSupportedVersionsRequestV1> {
    override val name = "v1/Common:GetAllSupportedVersions"
    override val requestClazz = GetAllSupportedVersionsRequestV1::class.java
    override fun handle(
            authenticationToken: String?,
            userInfo: UserInfo?,
            request: GetAllSupportedVersionsRequestV1
    ): GetAllSupportedVersionsResponseV1 {
        // The reply never depends on its arguments: every call gets the same one-element list, so
        // the token and user may be null.
        return GetAllSupportedVersionsResponseV1(listOf("1"))
    }
}
