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

        // Both streams are piped, so the caller must drain them or the child may block once a pipe
        // buffer fills.
        val process =
                ProcessBuilder(cmd)
                        .redirectOutput(ProcessBuilder.Redirect.PIPE)
                        .redirectError(ProcessBuilder.Redirect.PIPE)
                        .start()
        internalProcess = process
        return process
    }
}
