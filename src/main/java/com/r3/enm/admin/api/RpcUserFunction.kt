/*
 * Handler contract requiring a non-null token and user, plus a permission string and a string that
 * getObj derives from each request.
 */
package com.r3.enm.admin.api

import com.r3.appeng.accounts.client.UserInfo

interface RpcUserFunction<R : Request> : RpcFunction<R> {
    fun handle(authenticationToken: String, userInfo: UserInfo, request: R) : Response
    val permission : String
    fun getObj(request: R) : String
}
