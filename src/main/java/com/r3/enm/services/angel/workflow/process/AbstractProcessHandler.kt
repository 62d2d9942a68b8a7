/*
 * Base for handlers that launch a service from a JAR as a child process and stop it later. The
 * constructor fails unless the JAR path exists. Subclasses build the platform command in
 * doStartService and must store the started process in internalProcess, which both the process
 * property and stopService read.
 */
package com.r3.enm.services.angel.workflow.process

import com.r3.enm.logging.LoggingContext
import net.corda.core.internal.exists
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.TimeUnit

abstract class AbstractProcessHandler(
        val jarName: String,
        val serviceName: String,
        val ctx: LoggingContext,
        val configName: String,
        protected val workingDirectory: Path?
) : ProcessHandler {

    protected var internalProcess : Process? = null
    protected val resolvedJarName: Path = Paths.get(jarName)

    override val process: Process?
        get() = internalProcess

    init {
        require(resolvedJarName.exists()) { "JAR file $resolvedJarName does not exist, cannot start service" }
    }

    abstract fun doStartService(args: List<String>): Process

    final override fun startService(args: List<String>): Process {
        val process = internalProcess
        if (process != null && process.isAlive) {
            ctx.ops.info { "Trying to start $serviceName but it's already running"  }
        }
        return doStartService(args)
    }

    /**
     * Asks the process to end, waits up to the timeout, then kills it. True means it was already
     * stopped or ended in time; false means it had to be killed.
     */
    override fun stopService(timeout: Long, unit: TimeUnit): Boolean {
        val process = internalProcess
        if (process == null || !process.isAlive) {
            ctx.ops.warn { "Trying to stop $serviceName but it's not running"  }
            return true
        }
        ctx.ops.info { "Trying to stop $serviceName gracefully" }
        process.destroy()
        if(!process.waitFor(timeout, unit)) {
            ctx.ops.warn {"Process $serviceName did not stop gracefully, killing"}
            process.destroyForcibly()
            return false
        }
        return true
    }
}
