package com.r3.enm.core.sockets

/**
 * A message that the other side answers.
 */
abstract class NSSocketMessageResponds<T : Enum<*>>(protocol: T, id: Int = 0) : NSSocketMessage<T>(protocol, id, true)
