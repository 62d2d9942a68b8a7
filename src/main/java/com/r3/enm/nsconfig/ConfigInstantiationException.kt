package com.r3.enm.nsconfig

import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException

/**
 * Exception used to wrap checked exceptions for the purpose of signalling, that is was thrown during config instantiation
 * (loading of class on a classpath and validation of return types).
 */
class ConfigInstantiationException(message: String?, cause: Throwable?) : EnterpriseNetworkManagerException(message, cause)
