package com.r3.enm.services.identitymanager.workflow

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.workflow.api.plugins.PluginLogger

import net.corda.core.internal.uncheckedCast

class PluginLoggerImpl(ctx_: LoggingContext, name: String) : PluginLogger, ENMLoggable {
    /**
     * Plugin log lines go through a sub-context of ctx_ made with the given name.
     */
    override val ctx: LoggingContext = ctx_.subContext(name)

    override fun isDebugEnabled(): Boolean {
        return opsLogger.logger().isDebugEnabled
    }
    override fun isErrorEnabled(): Boolean {
        return opsLogger.logger().isErrorEnabled
    }
    /**
     * Fatal has no level of its own here, so it follows the error level.
     */
    override fun isFatalEnabled(): Boolean {
        return isErrorEnabled()
    }
    override fun isInfoEnabled(): Boolean {
        return opsLogger.logger().isInfoEnabled
    }
    override fun isTraceEnabled(): Boolean {
        return opsLogger.logger().isTraceEnabled
    }
    override fun isWarnEnabled(): Boolean {
        return opsLogger.logger().isWarnEnabled
    }
    // A message is either a lazy supplier of the text or the text itself.
    private fun str(message: Any?): String {
        // A null message logs as an empty string.
        return if (message == null) "" else
            try {
                // The cast itself is unchecked; calling a non-function throws ClassCastException,
                // and the message is then taken as a String. Any other type is logged through its
                // toString(). The text is built before the logger checks its level.
                uncheckedCast<Any, () -> String>(message)()
            } catch (e: ClassCastException) {
                message.toString()
            }
    }
    override fun debug(message: Any?) {
        opsLogger.debug(str(message))
    }
    override fun debug(message: Any?, t: Throwable?) {
        opsLogger.debug(str(message), t)
    }
    override fun error(message: Any?) {
        opsLogger.error(str(message))
    }
    override fun error(message: Any?, t: Throwable?) {
        opsLogger.error(str(message), t)
    }
    override fun info(message: Any?) {
        opsLogger.info(str(message))
    }
    override fun info(message: Any?, t: Throwable?) {
        opsLogger.info(str(message), t)
    }
    override fun trace(message: Any?) {
        opsLogger.trace(str(message))
    }
    override fun trace(message: Any?, t: Throwable?) {
        opsLogger.trace(str(message), t)
    }
    override fun warn(message: Any?) {
        opsLogger.warn(str(message))
    }
    override fun warn(message: Any?, t: Throwable?) {
        opsLogger.warn(str(message), t)
    }
    /**
     * Fatal messages are logged at error level.
     */
    override fun fatal(message: Any?) {
        error(message)
    }
    override fun fatal(message: Any?, t: Throwable?) {
        error(message, t)
    }
}
