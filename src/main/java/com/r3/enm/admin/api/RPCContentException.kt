package com.r3.enm.admin.api

import com.r3.enm.admin.api.errors.AdminRpcErrors

/**
 * Common base class for all exceptions if request is invalid
 */
open class RPCContentException(
    message: String,
    val rpcErrorType: AdminRpcErrors
) : Exception(message)
