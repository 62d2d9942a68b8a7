/*
 * Abstract picocli command base that checks whether version help is requested on a CommandLine
 * built around itself and prints it if so. Otherwise it installs an uncaught exception handler and
 * hands that CommandLine to the subclass's executeCommand. Callers can test the late-initialised
 * args with argsInitialized before reading it.
 */
package com.r3.corda.networkmanage.common.utils

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.ILoggingContextWrapper

import picocli.CommandLine

@CommandLine.Command(
        synopsisHeading = "%n@|bold,underline Usage|@:%n%n",
        descriptionHeading = "%n@|bold,underline Description|@:%n%n",
        parameterListHeading = "%n@|bold,underline Parameters|@:%n%n",
        optionListHeading = "%n@|bold,underline Options|@:%n%n",
        commandListHeading = "%n@|bold,underline Commands|@:%n%n",
        sortOptions = false,
        versionProvider = VersionProvider::class,
        mixinStandardHelpOptions = true
)
abstract class BaseCommand(
        val serviceName: String = "Network services and tools",
        val documentation: String = "docs.corda.net"
) : ENMLoggable, Runnable {

    lateinit var args: Array<String>

    override fun run() {
        val commandLine = CommandLine(this)
        if (commandLine.isVersionHelpRequested) {
            commandLine.printVersionHelp(System.out)
        } else {
            // The default handler is JVM-wide and replaces any earlier one, so it covers every
            // thread without its own handler, including threads started later.
            Thread.setDefaultUncaughtExceptionHandler(NetworkServicesUncaughtExceptionHandler(this))
            executeCommand(commandLine)
        }
    }

    @Throws(Exception::class)
    abstract fun executeCommand(commandLine: CommandLine)

    fun argsInitialized(): Boolean {
        // Reading args before assignment throws, so this reports the lateinit state instead.
        return ::args.isInitialized
    }

}
