package com.r3.enm.admin.api

import com.r3.enm.admin.api.errors.AdminRpcErrors

/**
 * Should be thrown if an envelope is invalid
 */
open class RPCEnvelopeException(
    message: String,
    rpcErrorType: AdminRpcErrors
) : RPCContentException(message, rpcErrorType)
