package com.r3.enm.core.sockets

/**
 * A message that gets no answer: a reply, or a one-way notice.
 */
abstract class NSSocketMessageNoResponse<T : Enum<*>>(protocol: T, id: Int = 0) : NSSocketMessage<T>(protocol, id, false)
