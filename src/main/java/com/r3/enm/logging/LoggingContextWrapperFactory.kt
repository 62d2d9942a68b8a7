/*
 * Builds the wrapper for a logger type. Console gets its own wrapper without the path name.
 */
package com.r3.enm.logging

import org.slf4j.LoggerFactory

class LoggingContextWrapperFactory: ILoggingContextWrapperFactory {

    override fun create(ctx: LoggingContext, pathName: String, loggerType: LoggerType): ILoggingContextWrapper = when (loggerType) {
        LoggerType.CONSOLE -> {
            val logger = LoggerFactory.getLogger(LoggerType.CONSOLE.name)
            ConsoleLoggingContextWrapper(ctx, logger)
        }
        else -> {
            // Naming the logger after the enum lets LoggingContextWrapper map it back with
            // LoggerType.valueOf.
            val logger = LoggerFactory.getLogger(loggerType.name)
            LoggingContextWrapper(ctx, pathName, logger)
        }
    }
}
