/*
 * Runs the signing service from the command line: picocli fills in the config parser and validator
 * checks its arguments. executeCommand then checks that the JVM allows 256-bit AES keys, validates
 * the flags and the config, and builds the service from one config file. It registers a shutdown
 * hook that closes the service, then starts it. toSchedule converts a runtime schedule
 * configuration into a SigningSchedule.
 */
package com.r3.enm.services.signer

import com.r3.corda.networkmanage.common.utils.IllegalSeedArgument
import com.r3.corda.networkmanage.common.utils.ServiceCommand
import com.r3.corda.networkmanage.common.utils.Validated
import com.r3.corda.networkmanage.common.utils.WorkingDirConfigFilePathArgsParser
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.logging.errorReporting.CenmErrorContextProvider
import com.r3.enm.nsconfig.ConfigParsingException
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeScheduleConfiguration
import com.r3.enm.services.signer.process.SigningSchedule
import java.time.Duration
import java.time.LocalDateTime
import javax.crypto.Cipher
import kotlin.concurrent.thread
import picocli.CommandLine

/**
 * Entry point for the signing service
 */
internal class RunSignerCommand(override val ctx: LoggingContext = LoggingContext(NAME)) : ServiceCommand("Signing Service", "Signing Service"), ENMLoggable, Validated {

    @CommandLine.Mixin
    lateinit var configParser: WorkingDirConfigFilePathArgsParser

    /**
     * Delegates to the mixin parser, so picocli must have injected it first.
     */
    override fun validator(): List<ConfigParsingException> {
        return configParser.validator()
    }

    override fun executeCommand(commandLine: CommandLine) {
        CenmErrorContextProvider.initialiseErrorReporting(ctx)
        // Verify if unlimited JCE is set
        if (Cipher.getMaxAllowedKeyLength("AES") < 256) {
            // require(false) always throws IllegalArgumentException, so startup stops when AES is
            // capped below 256 bits.
            require(false) { "Unlimited Strength Jurisdiction Policy Files must be installed, see http://www.oracle.com/technetwork/java/javase/downloads/jce8-download-2133166.html" }
        }

        // An IllegalSeedArgument is written to the ops log and then rethrown, so the command still
        // fails.
        try {
            validateCommandLineFlags()
        } catch (fe: IllegalSeedArgument) {
            opsLogger.error(fe.message)
            //  allow the exception to propagate through
            throw fe
        }

        try {
            validateCommandLineFlags()
        } catch (fe: IllegalSeedArgument) {
            opsLogger.error(fe.message)
            //  allow the exception to propagate through
            throw fe
        }

        validate(ctx)

        val configFile = configParser.run {
            // single() throws unless exactly one config file was given; the file is resolved
            // against the working directory.
            workingDir.resolve(configFiles.single())
        }

        val factory = SigningServiceFactory(configParser.workingDir, ctx, ClassLoader.getSystemClassLoader())
        val signingService = factory.buildFromFile(configFile, obfuscationOptions)

        // The thread is created unstarted so that the JVM runs it only at shutdown.
        Runtime.getRuntime().addShutdownHook(thread(false, false, null, "ShutdownHook", -1) {
            signingService.close()
        })

        signingService.start()
    }
}

fun RuntimeScheduleConfiguration.toSchedule(): SigningSchedule {
    val startFunction = this.start
    // A null start means the schedule begins at the current local time; interval must yield a
    // Duration or the cast throws.
    val resolvedStart = startFunction.invoke() as LocalDateTime?
    val startDateTime = resolvedStart ?: LocalDateTime.now()
    val intervalProvider = interval
    val duration = intervalProvider.invoke() as Duration
    return SigningSchedule(duration, startDateTime)

}
