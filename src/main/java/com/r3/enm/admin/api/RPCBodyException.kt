package com.r3.enm.admin.api

import com.r3.enm.admin.api.errors.AdminRpcErrors

/**
 * Should be thrown if request body is invalid
 */
open class RPCBodyException(
    message: String,
    rpcErrorType: AdminRpcErrors
) : RPCContentException(message, rpcErrorType)
