package com.r3.appeng.accounts.client.exceptions

import java.net.ConnectException

/**
 * Wraps a [ConnectException] as a non-recoverable authorization error.
 */
class ConnectionException(message: String,  cause: ConnectException) : AuthorizationException(message, cause, false)
