package com.r3.enm.workflow.api.plugins

/**
 * The logger handed to a workflow plugin through its (Config, PluginLogger) constructor. A message
 * is either the text itself or a `() -> String` that supplies it.
 */
interface PluginLogger {
    fun isDebugEnabled(): Boolean
    fun isErrorEnabled(): Boolean
    fun isFatalEnabled(): Boolean
    fun isInfoEnabled(): Boolean
    fun isTraceEnabled(): Boolean
    fun isWarnEnabled(): Boolean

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
