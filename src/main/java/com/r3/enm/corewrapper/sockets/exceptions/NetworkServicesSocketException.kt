package com.r3.enm.corewrapper.sockets.exceptions

import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException

/**
 * Base ENM exception for failure in sockets library.
 */
open class NetworkServicesSocketException(message: String, throwable: Throwable?) :
        EnterpriseNetworkManagerException(message, throwable) {
    /**
     * Leaves the cause null, so no underlying failure is chained.
     */
    constructor(message: String) : this(message, null)
}
