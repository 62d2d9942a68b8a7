package com.r3.corda.networkmanage.common.healthcheck

/**
 * Generic class for exceptions thrown when performing a health check and the ping has failed unexpectedly.
 * @param message Message relating to the failure.
 */
class PingFailureException(message: String) : Exception(message)
