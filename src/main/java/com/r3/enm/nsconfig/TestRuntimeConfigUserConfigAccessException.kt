/*
 * Exception for reading `userConfig` on a TestRuntimeConfig, with a default message and a null
 * cause by default.
 */
package com.r3.enm.nsconfig

import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException

class TestRuntimeConfigUserConfigAccessException(
        message: String? = "`userConfig` property access is forbidden on TestRuntimeConfigs",
        cause: Throwable? = null) :
        EnterpriseNetworkManagerException(message, cause)
