/*
 * Exposes an RPC, guarded by the IM/GetApprovalPlugins permission, that returns what
 * ApprovalPluginManager reports about its plugins, wrapped in a response. The handler reads
 * nothing from the request, and getObj returns "global" for every call.
 */
package com.r3.enm.services.identitymanager.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetApprovalPluginsRequestV1
import com.r3.enm.admin.api.GetApprovalPluginsResponseV1
import com.r3.enm.admin.api.Response
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.services.identitymanager.ApprovalPluginManager

class GetApprovalPluginsV1(
        private val approvalPluginManager: ApprovalPluginManager
) : RpcUserFunction<GetApprovalPluginsRequestV1> {

    override val name = "v1/IdentityManager:GetApprovalPlugins"
    override val permission = "IM/GetApprovalPlugins"
    override val requestClazz = GetApprovalPluginsRequestV1::class.java

    override fun getObj(request: GetApprovalPluginsRequestV1): String {
        return "global"
    }

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: GetApprovalPluginsRequestV1): Response {
        // getPluginsInfo's result goes straight into the response with no filtering or reshaping
        // here.
        return GetApprovalPluginsResponseV1(approvalPluginManager.getPluginsInfo())
    }
}
