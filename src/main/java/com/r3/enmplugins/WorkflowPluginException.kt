package com.r3.enmplugins

import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException

/**
 * A workflow plugin failed.
 */
class WorkflowPluginException(message: String, cause: Throwable? = null) : EnterpriseNetworkManagerException(message, cause)
