/*
 * Runtime exception that carries an AuthenticationFailure reason alongside its message and
 * optional cause.
 */
package com.r3.appeng.accounts.client.exceptions

class AuthenticationException(val reason: AuthenticationFailure, message: String, cause: Throwable? = null) : RuntimeException(message, cause)
