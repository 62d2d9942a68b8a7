/*
 * Configures the ops and audit loggers of one service name to write to files, logs one line
 * through each, and checks that each line lands only in its own file. The files are read by
 * relative path, so the test depends on the working directory.
 */
package com.r3.enm.logging

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.net.InetAddress

class LoggingTest {
    /**
     * A minimal `ENMLoggable` that exists to reach the ops and audit loggers.
     */
    private class Service(override val ctx: LoggingContext) : ENMLoggable

    @Test
    fun `ops and audit lines land in their own files`() {
        LoggingConfig(LoggerType.OPS, "logging-test", setOf(LogDestination.FILE))
        LoggingConfig(LoggerType.AUDIT, "logging-test", setOf(LogDestination.FILE))
        val service = Service(LoggingContext("logging-test"))
        service.opsLogger.info("an ops line")
        service.auditLogger.info("an audit line")

        // The log file names end with the local host name.
        val host = InetAddress.getLocalHost().hostName
        val ops = File("logs/logging-test/ops-$host.log").readText()
        val audit = File("logs/logging-test/audit-$host.log").readText()
        // Files from earlier runs are not deleted, but these checks still hold, because each file
        // only ever gets its own kind of line.
        assertTrue(ops.contains("an ops line") && !ops.contains("an audit line"), ops)
        assertTrue(audit.contains("an audit line") && !audit.contains("an ops line"), audit)
    }
}
