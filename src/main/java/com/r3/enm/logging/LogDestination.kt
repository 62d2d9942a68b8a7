package com.r3.enm.logging

/**
 * Enum for the logging destinations
 */
enum class LogDestination {

    FILE {
        override fun addInitialAppender(pathName: String, loggerType: LoggerType) {
            // Routes output under pathName with the single initial route "dump".
            LoggerConfigurator.addRoutingAppender(pathName, listOf("dump"), loggerType)
        }
    },
    CONSOLE {
        override fun addInitialAppender(pathName: String, loggerType: LoggerType) {
            // pathName is ignored; only the logger type matters.
            LoggerConfigurator.addConsoleAppender(loggerType)
        }
    },
    NULL {
        override fun addInitialAppender(pathName: String, loggerType: LoggerType) {
            // pathName is ignored; only the logger type matters.
            LoggerConfigurator.addNullAppender(loggerType)
        }
    };

    /**
     * Adds the appender for the chosen destination
     * @param pathName the path where the log should be written if any
     * @param loggerType the type of logger
     */
    abstract fun addInitialAppender(pathName: String, loggerType: LoggerType)
}
