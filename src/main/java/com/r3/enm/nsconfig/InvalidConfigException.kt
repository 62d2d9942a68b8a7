package com.r3.enm.nsconfig

import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException

/**
 * Exception to be thrown when the configuration is invalid.
 * @param message message describing which parameter is faulty and why.
 * @param cause cause of the thrown exception.
 */
class InvalidConfigException(message: String?, cause: Throwable? = null) : EnterpriseNetworkManagerException(message, cause)
