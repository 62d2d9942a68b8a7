package com.r3.corda.networkmanage.common.utils

/**
 * A failure that ends the process with its own exit code.
 */
open class NetworkServicesErrorWithCode(message: String, val errorCode: Int, cause: Throwable? = null) : Exception(message, cause)
