/*
 * Adapts the NSNettyLogger interface onto the logger supplied through ENMLoggable, under a
 * sub-context named after the given name. Each level check reads opsLogger's underlying logger,
 * and each log call turns its message into text before passing it on. Fatal has no level of its
 * own here: both its check and its calls go through the error level.
 */
package com.r3.enm.corewrapper.sockets.logging

import com.r3.enm.core.socketsapi.NSNettyLogger
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import net.corda.core.internal.uncheckedCast

class NSNettyLogWrapper(ctx_: LoggingContext,
                        name: String) : NSNettyLogger, ENMLoggable {
    /**
     * Named sub-context of the caller's context, so this wrapper's output is scoped under that
     * name.
     */
    override val ctx: LoggingContext = ctx_.subContext(name)

    override val isDebugEnabled: Boolean get() = opsLogger.logger().isDebugEnabled
    override val isErrorEnabled: Boolean get() = opsLogger.logger().isErrorEnabled
    override val isFatalEnabled: Boolean get() = this.isErrorEnabled
    override val isInfoEnabled: Boolean get() = opsLogger.logger().isInfoEnabled
    override val isTraceEnabled: Boolean get() = opsLogger.logger().isTraceEnabled
    override val isWarnEnabled: Boolean get() = opsLogger.logger().isWarnEnabled

    // The message is either a lambda producing the text or the text itself.
    private fun str(receiver: Any?): String {
        // A null message logs as an empty string rather than failing.
        if (receiver == null) return ""
        return try {
            // A message that cannot be used as a lambda raises ClassCastException, and the catch
            // below then takes it as a String.
            val func: () -> String = uncheckedCast<Any, () -> String>(receiver)
            func()
        } catch (e: ClassCastException) {
            uncheckedCast<Any, String>(receiver)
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
     * Both fatal overloads delegate to error, matching isFatalEnabled.
     */
    override fun fatal(message: Any?) = error(message)
    override fun fatal(message: Any?, t: Throwable?) = error(message, t)
}
