/*
 * Wraps a CryptoServerException, thrown directly or as the cause, in an exception whose message
 * names its error code's text; anything else is returned unchanged.
 */
package com.r3.corda.networkmanage.common.hsm.utils

import CryptoServerAPI.CryptoServerException
import com.r3.corda.networkmanage.common.cryptoservice.utimaco.UtimacoHsmErrors

fun mapCryptoServerException(exception: Exception): Exception {
    // Only the exception and its direct cause are checked, not deeper causes.
    val cryptoServerException: CryptoServerException? = exception as? CryptoServerException ?: exception.cause as? CryptoServerException
    return cryptoServerException?.run {
        Exception("(CryptoServer) ${UtimacoHsmErrors.errors[this.ErrorCode]}", exception)
    } ?: exception
}
