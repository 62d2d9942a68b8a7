package com.r3.appeng.accounts.client.exceptions

/**
 * Exception to explain why a given user does not have permission to use the service/method requested
 */
open class AuthorizationException(message: String, cause: Throwable? = null, val recoverable: Boolean = false) : RuntimeException(message,  cause)
