/*
 * Sends each log call to one SLF4J logger and tags it with the owning context's path. Every level
 * method passes through withThreadContext. For a context with a blank path it does nothing.
 * Otherwise it registers a file route once per path and logger pair when that logger type writes
 * to files, then sets CURRENT_CONTEXT only around the call. The lambda overloads build their
 * message only if the call reaches the logger, and they pass no user info.
 */
package com.r3.enm.logging

import com.r3.appeng.accounts.client.UserInfo
import net.corda.common.logging.errorReporting.ErrorCode
import net.corda.common.logging.errorReporting.report
import org.apache.logging.log4j.ThreadContext
import org.slf4j.Logger

class LoggingContextWrapper(
        override val ctx: LoggingContext,
        private val pathName: String,
        private val logger: Logger
): ILoggingContextWrapper {

    override fun logger(): Logger {
        return logger
    }

    override fun trace(msg: String?, t: Throwable?, userInfo: UserInfo?) {
        withThreadContext { logger.trace(buildMessage(msg, userInfo), t) }
    }

    override fun trace(msg: () -> String) {
        withThreadContext { logger.trace(buildMessage(msg(), null)) }
    }

    override fun info(msg: String?, t: Throwable?, userInfo: UserInfo?) {
        withThreadContext { logger.info(buildMessage(msg, userInfo), t) }
    }

    override fun info(msg: () -> String) {
        withThreadContext { logger.info(buildMessage(msg(), null)) }
    }

    override fun debug(msg: String?, t: Throwable?, userInfo: UserInfo?) {
        withThreadContext { logger.debug(buildMessage(msg, userInfo), t) }
    }

    override fun debug(msg: () -> String) {
        withThreadContext { logger.debug(buildMessage(msg(), null)) }
    }

    override fun warn(msg: String?, t: Throwable?, userInfo: UserInfo?) {
        withThreadContext { logger.warn(buildMessage(msg, userInfo), t) }
    }

    override fun warn(msg: () -> String) {
        withThreadContext { logger.warn(buildMessage(msg(), null)) }
    }

    override fun error(msg: String?, t: Throwable?, userInfo: UserInfo?) {
        withThreadContext { logger.error(buildMessage(msg, userInfo), t) }
    }

    override fun error(msg: () -> String) {
        withThreadContext { logger.error(buildMessage(msg(), null)) }
    }

    /**
     * This call skips withThreadContext, so it runs even for a blank path, sets no CURRENT_CONTEXT
     * and registers no route.
     */
    override fun report(error: ErrorCode<*>) {
        logger.report(error)
    }


    private fun withThreadContext(log: (() -> Unit)) {

        // A context with a blank path drops every message at every level.
        if (ctx.pathName.isBlank()) return

        // Register a file route for this context on first use if the logger type writes to files
        if (!LoggerConfigurator.routes.contains("${ctx.pathName}-${logger.name}")) {
            // The logger's name must be an exact LoggerType enum name, or valueOf throws. A type
            // missing from the map defaults to NULL, so it never gets a route.
            if (LoggerConfigurator.loggerTypeDestinationsMap.getOrDefault(LoggerType.valueOf(logger.name), mutableSetOf(LogDestination.NULL)).contains(LogDestination.FILE)) {
                LoggerConfigurator.addRoute(pathName, ctx.pathName, LoggerType.valueOf(logger.name))
            }
        }

        ThreadContext.put("CURRENT_CONTEXT", ctx.pathName)
        log()
        ThreadContext.remove("CURRENT_CONTEXT")
    }
}
