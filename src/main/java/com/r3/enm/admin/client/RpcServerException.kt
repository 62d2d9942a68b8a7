package com.r3.enm.admin.client

import com.r3.enm.admin.api.errors.AdminRpcErrors

/**
 * Represents server side returned exceptions
 */
class RpcServerException(message: String?, code: AdminRpcErrors, parameters: List<Any> = emptyList()) : RpcException(message, code, parameters)
