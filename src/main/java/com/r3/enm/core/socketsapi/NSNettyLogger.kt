package com.r3.enm.core.socketsapi

/**
 * The logger the socket framework writes to. A message is a String or a `() -> String`.
 */
interface NSNettyLogger {
    val isDebugEnabled: Boolean
    val isErrorEnabled: Boolean
    val isFatalEnabled: Boolean
    val isInfoEnabled: Boolean
    val isTraceEnabled: Boolean
    val isWarnEnabled: Boolean

    fun debug(message: Any?)
    fun debug(message: Any?, t: Throwable?)
    fun error(message: Any?)
    fun error(message: Any?, t: Throwable?)
    fun fatal(message: Any?)
    fun fatal(message: Any?, t: Throwable?)
    fun info(message: Any?)
    fun info(message: Any?, t: Throwable?)
    fun trace(message: Any?)
    fun trace(message: Any?, t: Throwable?)
    fun warn(message: Any?)
    fun warn(message: Any?, t: Throwable?)
}
