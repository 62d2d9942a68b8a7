package com.r3.enm.corewrapper.sockets.exceptions

/**
 * An exception for when the socket is not connected.
 */
class NetworkServicesSocketNotConnectedException(message: String, throwable: Throwable?) :
        NetworkServicesSocketException(message, throwable) {
    /**
     * Leaves the cause null, so no underlying failure is chained.
     */
    constructor(message: String) : this(message, null)
}
