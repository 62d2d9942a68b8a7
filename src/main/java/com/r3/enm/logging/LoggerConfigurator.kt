/*
 * Reconfigures log4j2 at runtime: for a logger type it attaches a console, null or routing
 * appender to the logger config named after that type, then calls updateLoggers so existing
 * loggers see the change. The routing appender chooses a route by the thread-context value under
 * CURRENT_CONTEXT, and each route refers by name to a rolling file appender registered on the same
 * configuration. addRoute rebuilds the routing appender from its current route keys plus one more,
 * so addRoutingAppender must have run for that type first. The routes set and
 * loggerTypeDestinationsMap are public mutable state shared with callers.
 */
package com.r3.enm.logging

import java.net.InetAddress
import kotlin.TypeCastException
import kotlin.system.exitProcess
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.appender.ConsoleAppender
import org.apache.logging.log4j.core.appender.NullAppender
import org.apache.logging.log4j.core.appender.RollingFileAppender
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy
import org.apache.logging.log4j.core.appender.rolling.TimeBasedTriggeringPolicy
import org.apache.logging.log4j.core.appender.rolling.action.Action
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction
import org.apache.logging.log4j.core.appender.rolling.action.Duration
import org.apache.logging.log4j.core.appender.rolling.action.IfAccumulatedFileSize
import org.apache.logging.log4j.core.appender.rolling.action.IfAny
import org.apache.logging.log4j.core.appender.rolling.action.IfFileName
import org.apache.logging.log4j.core.appender.rolling.action.IfLastModified
import org.apache.logging.log4j.core.appender.rolling.action.PathCondition
import org.apache.logging.log4j.core.appender.routing.Route
import org.apache.logging.log4j.core.appender.routing.Routes
import org.apache.logging.log4j.core.appender.routing.RoutingAppender
import org.apache.logging.log4j.core.config.Configuration
import org.apache.logging.log4j.core.filter.AbstractFilterable
import org.apache.logging.log4j.core.layout.PatternLayout
import kotlin.reflect.KClass

object LoggerConfigurator {
    const val CURRENT_CONTEXT = "CURRENT_CONTEXT"
    const val CONSOLE = "Console"
    const val DUMP = "dump"
    private const val CONSOLE_APPENDER_REF = "Console-Appender-Println"
    private const val NULL_APPENDER_REF = "Null-Appender"
    private const val ROUTING_APPENDER_REF_PREFIX = "Routing-"
    /**
     * Collects every appender name passed through buildRoutes; nothing here ever removes an entry.
     */
    val routes = mutableSetOf<String>()
    /**
     * Only CONSOLE is seeded here; LoggingConfig writes the entries for other types.
     */
    val loggerTypeDestinationsMap = mutableMapOf(LoggerType.CONSOLE to mutableSetOf(LogDestination.CONSOLE))

    private val patternLayout = PatternLayout.newBuilder()
            .withPattern("[%p] %date{ISO8601}{UTC}Z - %m%n").build()

    /**
     * Resolved once, on first use of the object, and then built into every rolling file name.
     */
    private val hostName = InetAddress.getLocalHost().hostName!!

    private val loggerContext = LogManager.getContext(false) as LoggerContext

    /**
     * Each builder is created once and reused, so settings from an earlier call stay on it until a
     * later call overwrites them.
     */
    private val routingAppenderBuilder = getAppenderBuilder<RoutingAppender.Builder<*>>(RoutingAppender::class)
    private val rollingFileAppenderBuilder = getAppenderBuilder<RollingFileAppender.Builder<*>>(RollingFileAppender::class)
    private val consoleAppenderBuilder = getAppenderBuilder<ConsoleAppender.Builder<*>>(ConsoleAppender::class)

    fun checkLoggersExist() {
        // CONSOLE is excluded, so only the other types need a logger in the log4j2 configuration;
        // any missing name ends the process with exit code 1.
        val undefinedLoggers = LoggerType.values().filter { loggerType ->
            !loggerContext.configuration.loggers.containsKey(loggerType.name)
        }.filter {
            it != LoggerType.CONSOLE
        }.joinToString(
                ", ", transform = { it.name }
        )

        if (undefinedLoggers.isNotEmpty()) {
            println("The following Loggers have not been defined in log4j2.xml: $undefinedLoggers")
            exitProcess(1)
        }
    }

    fun addConsoleAppender(loggerType: LoggerType) {
        val loggerConfig = loggerContext.configuration.getLoggerConfig(loggerType.name)

        val consoleAppender = consoleAppenderBuilder
                .setTarget(ConsoleAppender.Target.SYSTEM_OUT)
                .withName(CONSOLE_APPENDER_REF)
                .withLayout(patternLayout)
                .build()

        loggerConfig.addAppender(consoleAppender, null, null)
        // The appender is looked up again by its fixed name and started, because a stopped
        // appender would not write.
        loggerConfig.appenders[CONSOLE_APPENDER_REF]?.start()

        loggerContext.updateLoggers()
    }

    fun addNullAppender(loggerType: LoggerType) {
        val loggerConfig = loggerContext.configuration.getLoggerConfig(loggerType.name)

        loggerConfig.addAppender(NullAppender.createAppender(NULL_APPENDER_REF), null, null)
        loggerConfig.appenders[NULL_APPENDER_REF]?.start()

        loggerContext.updateLoggers()
    }

    /**
     * Example: for a type named T, route "svc" produces appender "svc-T" writing
     * logs/<pathName>/t-<host>.log with archives prefixed "svc-t", while route "dump" produces
     * appender "dump" writing dump-<host>.log.
     */
    fun addRoutingAppender(pathName: String, routeNames: List<String>, loggerType: LoggerType) {
        val appender = routingAppenderBuilder
                .withName(ROUTING_APPENDER_REF_PREFIX + loggerType.name)
                .withRoutes(buildRoutes(routeNames, loggerType))
                .setConfiguration(loggerContext.configuration)
                .build()

        routeNames.forEach { routeName ->
            if (routeName == DUMP) {
                addRollingFileAppender(appender.configuration, DUMP, pathName,
                        "$DUMP-$hostName",
                        "$DUMP-$hostName"
                )
            } else {
                // The active file name is the lowercased type name, and the archive prefix is the
                // lowercased appender name.
                addRollingFileAppender(appender.configuration, getAppenderName(routeName, loggerType), pathName,
                        loggerType.name.toLowerCase(),
                        getAppenderName(routeName, loggerType).toLowerCase()
                )
            }
        }

        // The old routing appender is swapped out before the new one starts, so the logger never
        // holds both appenders under the same name.
        swapAppender(loggerContext.configuration, loggerType, appender)
        appender.start()

        loggerContext.updateLoggers()
    }

    // Rebuilds the routing appender of the logger with the existing routes plus the new one
    fun addRoute(serviceName: String, routeName: String, loggerType: LoggerType) {
        try {
            // If the logger has no routing appender, the lookup gives null or another appender
            // type and the cast fails; only TypeCastException is caught, and it prints a hint and
            // exits with code 1.
            val routingAppender: RoutingAppender =
                    loggerContext.configuration.getLoggerConfig(loggerType.name)
                            .appenders[ROUTING_APPENDER_REF_PREFIX + loggerType.name] as RoutingAppender
            // Route keys are the route names that were passed earlier, so rebuilding from them
            // keeps every existing route.
            val routes = routingAppender.routes.routes.map { route -> route.key }.toMutableList()
            routes.add(routeName)

            // serviceName becomes the directory under logs/ for all of this type's route files,
            // not only the new route.
            addRoutingAppender(serviceName, routes, loggerType)
        } catch (ex: TypeCastException) {
            println("Ensure that LoggerType.${loggerType.name} has been configured to log " +
                    "to LogDestination.FILE via LoggerConfig")
            exitProcess(1)
        }
    }

    // Calls the appender's static newBuilder() reflectively
    private fun <T : AbstractFilterable.Builder<*>> getAppenderBuilder(clazz: KClass<out AbstractAppender>): T {
        val appender = clazz.java
        // newBuilder is static, which is why invoke gets a null receiver.
        val method = appender.getMethod("newBuilder")
        @Suppress("UNCHECKED_CAST")
        return method.invoke(null) as T
    }

    private fun swapAppender(configuration: Configuration, loggerType: LoggerType, routingAppender: RoutingAppender) {
        // This removes by name whatever appender is currently attached as Routing-<type>, then
        // registers and attaches the new one.
        configuration.getLoggerConfig(loggerType.name).removeAppender(routingAppender.name)
        configuration.addAppender(routingAppender)
        configuration.getLoggerConfig(loggerType.name).addAppender(routingAppender, null, null)
    }

    private fun getAppenderName(name: String, loggerType: LoggerType): String {
        // "dump" keeps the same appender name for every logger type, so all types share one dump
        // appender name.
        return if (name == DUMP) {
            DUMP
        } else {
            "$name-${loggerType.name}"
        }
    }

    private fun buildRoutes(routeNames: List<String>, loggerType: LoggerType): Routes {
        // Each route's key is the raw route name, compared with the resolved
        // ${ctx:CURRENT_CONTEXT} value, and its reference is the appender name.
        return Routes.newBuilder().withRoutes(routeNames.map { routeName ->
            routes.add(getAppenderName(routeName, loggerType))
            Route.createRoute(getAppenderName(routeName, loggerType), routeName, null)
        }.toTypedArray())
                .withPattern("\${ctx:${CURRENT_CONTEXT}}")
                .build()
    }

    private fun addRollingFileAppender(configuration: Configuration, appenderName: String,
                                       pathName: String, fileName: String, archiveFileName: String) {

        val builder = rollingFileAppenderBuilder
                .withName(appenderName)
                .withFileName("logs/$pathName/$fileName-$hostName.log")
                .withFilePattern("./logs/$pathName/\${date:yyyy-MM}/$archiveFileName-%d{yyyy-MM-dd}-%i.log.gz")
        val appender = buildWithDefaultConfiguration(builder)

        // The appender is started before it is registered, so it can write as soon as a route
        // resolves to it.
        appender.start()
        configuration.addAppender(appender)
    }

    private fun buildWithDefaultConfiguration(builder: RollingFileAppender.Builder<*>): RollingFileAppender {
        // A file rolls over daily or at 10MB, and %i runs from 1 to 10. The delete action scans
        // the ${archive} base path to depth 1, without following links and outside test mode. It
        // removes .log.gz files older than 60 days once their accumulated size passes 10GB. Files
        // are created only on the first write.
        return builder.withLayout(patternLayout)
                .withPolicy(CompositeTriggeringPolicy.createPolicy(
                        TimeBasedTriggeringPolicy.newBuilder().build(),
                        SizeBasedTriggeringPolicy.createPolicy("10MB")))
                .withStrategy(
                        DefaultRolloverStrategy.newBuilder()
                                .withMin("1")
                                .withMax("10")
                                .withCustomActions(arrayOf<Action>(
                                        DeleteAction.createDeleteAction(
                                                "\${archive}",
                                                false,
                                                1,
                                                false,
                                                null,
                                                arrayOf<PathCondition>(
                                                        IfFileName.createNameCondition("*.log.gz", null),
                                                        IfLastModified.createAgeCondition(Duration.parse("60d"),
                                                                IfAny.createOrCondition(
                                                                        IfAccumulatedFileSize.createFileSizeCondition("10GB")
                                                                )
                                                        )
                                                ),
                                                null,
                                                loggerContext.configuration
                                        )
                                ))
                                .withConfig(loggerContext.configuration)
                                .build()
                )
                .withCreateOnDemand(true).build()
    }
}
