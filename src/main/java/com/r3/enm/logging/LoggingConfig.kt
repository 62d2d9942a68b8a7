/*
 * Creating a LoggingConfig first checks that the required loggers exist. It then records the
 * type's destinations in LoggerConfigurator's shared map and attaches each destination's appender,
 * or a null appender when the set is empty.
 */
package com.r3.enm.logging

class LoggingConfig(loggerType: LoggerType, pathName: String, logDestinations: Set<LogDestination>) {
    init {
        LoggerConfigurator.checkLoggersExist()

        if (logDestinations.isEmpty()) {
            LoggerConfigurator.loggerTypeDestinationsMap[loggerType] = mutableSetOf()
            LoggerConfigurator.addNullAppender(loggerType)
        } else {
            logDestinations.forEach {
                it.addInitialAppender(pathName, loggerType)
                LoggerConfigurator.loggerTypeDestinationsMap.computeIfAbsent(loggerType) { _ -> mutableSetOf(it) }.add(it)
            }
        }
    }
}
