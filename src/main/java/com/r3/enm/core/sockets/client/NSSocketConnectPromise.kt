package com.r3.enm.core.sockets.client

import io.netty.util.concurrent.DefaultPromise
import io.netty.util.concurrent.EventExecutor

/**
 * Completed with true once the client is connected, or failed when it gives up.
 */
class NSSocketConnectPromise(executor: EventExecutor) : DefaultPromise<Boolean>(executor)
