/*
 * Handler contract in which the token and user info may both be null.
 */
package com.r3.enm.admin.api

import com.r3.appeng.accounts.client.UserInfo

interface RpcServerFunction<R : Request> : RpcFunction<R> {
    fun handle(authenticationToken: String?, userInfo: UserInfo?, request: R) : Response
}
