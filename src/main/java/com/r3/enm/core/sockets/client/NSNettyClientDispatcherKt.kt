/*
 * File-private alias for a queue of pending message response promises.
 */
package com.r3.enm.core.sockets.client

import com.r3.enm.core.sockets.NSSocketMessage
import java.util.Queue

private typealias PendingResponsesQueue = Queue<NSSocketMessagePromise<NSSocketMessage<*>>>
