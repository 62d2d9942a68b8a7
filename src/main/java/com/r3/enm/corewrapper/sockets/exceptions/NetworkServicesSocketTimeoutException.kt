package com.r3.enm.corewrapper.sockets.exceptions

/**
 * An exception for a socket timeout.
 */
class NetworkServicesSocketTimeoutException(message: String, throwable: Throwable?) :
        NetworkServicesSocketException(message, throwable) {
    /**
     * Leaves the cause null, so no underlying failure is chained.
     */
    constructor(message: String) : this(message, null)
}
