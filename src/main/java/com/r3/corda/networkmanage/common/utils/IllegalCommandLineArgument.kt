/*
 * Base exception for invalid command-line input; it is open so that specific argument errors can
 * extend it.
 */
package com.r3.corda.networkmanage.common.utils

import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException

open class IllegalCommandLineArgument(message: String) : EnterpriseNetworkManagerException(message)
