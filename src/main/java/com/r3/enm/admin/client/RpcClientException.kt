/*
 * Marks failures raised on the client side, such as a response with no body or unreadable JSON.
 */
package com.r3.enm.admin.client

import com.r3.enm.admin.api.errors.AdminRpcErrors

class RpcClientException(message: String?,
                         code: AdminRpcErrors,
                         parameters: List<Any> = emptyList(),
                         cause: Throwable? = null) : RpcException(message, code, parameters, cause)
