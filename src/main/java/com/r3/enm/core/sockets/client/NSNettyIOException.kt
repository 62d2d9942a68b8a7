/*
 * Marks socket client I/O failures, such as pending responses being reset.
 */
package com.r3.enm.core.sockets.client

import java.io.IOException

@Suppress("ExceptionClassDoc")
class NSNettyIOException(msg:String) : IOException(msg)
