/*
 * Sends every log call straight to the slf4j Logger it wraps, decorating each message with the
 * interface's buildMessage. The string overloads pass the throwable through and may add a user
 * postfix. The lambda overloads call the lambda at once, before the logger checks its level, and
 * pass no user, so they never get the audit postfix.
 */
package com.r3.enm.logging

import com.r3.appeng.accounts.client.UserInfo
import net.corda.common.logging.errorReporting.ErrorCode
import net.corda.common.logging.errorReporting.report
import org.slf4j.Logger

/**
 * Basic logging context that will write everything to the given logger.
 */
class ConsoleLoggingContextWrapper(override val ctx: LoggingContext,
                                   private val logger: Logger) : ILoggingContextWrapper {

    override fun logger(): Logger {
        return logger
    }

    /**
     * For example, context path "a" and message "x" log as "[a] - x".
     */
    override fun trace(msg: String?, t: Throwable?, userInfo: UserInfo?) = logger.trace(buildMessage(msg, userInfo), t)
    override fun trace(msg: () -> String) = logger.trace(buildMessage(msg(), null))
    override fun info(msg: String?, t: Throwable?, userInfo: UserInfo?) = logger.info(buildMessage(msg, userInfo), t)
    override fun info(msg: () -> String) = logger.info(buildMessage(msg(), null))
    override fun debug(msg: String?, t: Throwable?, userInfo: UserInfo?) = logger.debug(buildMessage(msg, userInfo), t)
    override fun debug(msg: () -> String) = logger.debug(buildMessage(msg(), null))
    override fun warn(msg: String?, t: Throwable?, userInfo: UserInfo?) = logger.warn(buildMessage(msg, userInfo), t)
    override fun warn(msg: () -> String) = logger.warn(buildMessage(msg(), null))
    override fun error(msg: String?, t: Throwable?, userInfo: UserInfo?) = logger.error(buildMessage(msg, userInfo), t)
    override fun error(msg: () -> String) = logger.error(buildMessage(msg(), null))

    /**
     * Error codes go through the error-reporting extension on the logger and skip the prefix.
     */
    override fun report(error: ErrorCode<*>) = logger.report(error)
}
