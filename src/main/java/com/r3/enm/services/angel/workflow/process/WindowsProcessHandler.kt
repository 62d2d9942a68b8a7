/*
 * Starts the service on Windows through cmd.exe /c, with the child sharing the angel's standard
 * streams.
 */
package com.r3.enm.services.angel.workflow.process

import com.r3.enm.logging.LoggingContext
import java.nio.file.Path

class WindowsProcessHandler(jarName: String,
                            serviceName: String,
                            ctx: LoggingContext,
                            configName: String,
                            workingDirectory: Path?) :
        AbstractProcessHandler(jarName, serviceName, ctx, configName, workingDirectory)  {

    override fun doStartService(args: List<String>): Process {
        // The JAR path and config name are wrapped in double quotes so spaces survive, while extra
        // arguments are joined with single spaces as given.
        val cmd = "java -jar \"${resolvedJarName.normalize()}\" -f \"$configName\" ${args.joinToString(" ")}"
        val startProcess = ProcessBuilder("cmd.exe","/c", cmd).inheritIO().start()
        internalProcess = startProcess
        return startProcess
    }
}
