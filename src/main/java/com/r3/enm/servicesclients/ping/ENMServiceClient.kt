package com.r3.enm.servicesclients.ping

import com.r3.enm.core.sockets.client.NSSocketMessagePromise
import com.r3.enm.core.sockets.handlers.PingResponse

/** A client for pinging a service. */
interface ENMServiceClient<T : PingResponse<*>> {

    /**
     * Asynchronously ping the remote service.
     *
     * @return A promise of the [PingResponse] returned by the remote service.
     */
    fun pingServer(): NSSocketMessagePromise<T>
}
