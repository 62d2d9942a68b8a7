package com.r3.enm.admin.api

import com.r3.enm.admin.api.errors.AdminRpcErrors

/**
 * Thrown if requested function is unknown
 */
class RPCUnknownFunctionException(
    function: String
) : RPCEnvelopeException("Unknown function \"$function\"", AdminRpcErrors.UNKNOWN_FUNCTION)
