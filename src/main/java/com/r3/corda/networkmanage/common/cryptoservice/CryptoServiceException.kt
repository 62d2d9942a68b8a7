/*
 * Open exception that passes an optional message and cause to EnterpriseNetworkManagerException.
 */
package com.r3.corda.networkmanage.common.cryptoservice

import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException

open class CryptoServiceException(message: String?, cause: Throwable? = null) : EnterpriseNetworkManagerException(message, cause)
