package com.r3.enm.nsexceptions

/**
 * Base of the services' own exceptions.
 */
open class EnterpriseNetworkManagerException(message: String?, cause: Throwable? = null) : RuntimeException(message, cause)
