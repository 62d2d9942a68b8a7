package com.r3.enm.services.angel.workflow.process

import com.r3.enm.logging.LoggingContext
import java.nio.file.Path

class UnixProcessHandler(jarName: String,
                         serviceName: String,
                         ctx: LoggingContext,
                         configName: String,
                         workingDirectory: Path?) :
        AbstractProcessHandler(jarName, serviceName, ctx, configName, workingDirectory) {

    /**
     * For example, args ["--x  1", " "] add "--x" and "1".
     */
    override fun doStartService(args: List<String>): Process {
        // Blank arguments are dropped, the rest are split on whitespace
        val cmd = listOf("/usr/bin/java",
                "-jar",
                resolvedJarName.normalize().toString(),
                "-f",
                configName) + args.filter{ ! it.isBlank()}.map { it.split(Regex("\\s+")) }.flatten()

        // Both streams go to the angel's own, so nothing has to drain them and the child never
        // blocks on a full pipe.
        val process =
                ProcessBuilder(cmd)
                        .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                        .redirectError(ProcessBuilder.Redirect.INHERIT)
                        .start()
        internalProcess = process
        return process
    }
}
