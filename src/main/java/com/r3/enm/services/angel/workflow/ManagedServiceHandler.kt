/*
 * Supervises one managed service process and its configuration file. Subclasses supply startup
 * arguments; the base class picks a Windows or Unix process handler, starts or stops the process
 * through it, and then polls the process's liveness until a timeout runs out. Configuration is
 * read from the working directory, optionally decoded with the supplied options, logged with
 * password fields masked, and parsed into the service-specific user config type; parse errors and
 * missing includes are raised as ConfigParsingException. Config files are also copied, backed up,
 * restored and moved aside, all resolved against the working directory. A single-thread scheduler
 * logs liveness every second until close is called.
 */
package com.r3.enm.services.angel.workflow

import com.google.common.base.Stopwatch
import com.r3.corda.networkmanage.common.utils.getObfuscationOptionsIfDefined
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.ConfigErrors
import com.r3.enm.nsconfig.ConfigFile
import com.r3.enm.nsconfig.ConfigParsingException
import com.r3.enm.nsconfig.IncludedFileParser
import com.r3.enm.nsconfig.ParsingError
import com.r3.enm.nsconfig.ParsingErrorCause
import com.r3.enm.nsconfig.createMaskedConfig
import com.r3.enm.nsconfig.getAndValidateFile
import com.r3.enm.nsconfig.legacy.oldDeobfuscateConfiguration
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.runtime.RuntimeConfig
import com.r3.enm.nsconfig.user.UserIMConfig
import com.r3.enm.nsconfig.user.UserNetworkMapConfig
import com.r3.enm.nsconfig.user.UserServiceConfig
import com.r3.enm.nsconfig.user.signingservice.UserSigningServiceConfig
import com.r3.enm.services.angel.workflow.process.ProcessHandler
import com.r3.enm.services.angel.workflow.process.UnixProcessHandler
import com.r3.enm.services.angel.workflow.process.WindowsProcessHandler
import com.r3.enm.servicesapi.zone.ManagedServiceType
import com.r3.libs.obfuscator.ConfigObfuscator
import com.r3.libs.obfuscator.DeobfuscationFailedException
import com.r3.libs.obfuscator.ObfuscationOptions
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigRenderOptions
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.apache.commons.io.FileUtils
import org.apache.commons.lang3.SystemUtils

/**
 * Base handler for one managed service type. The constructor starts the status-logging scheduler,
 * so every instance must be closed to stop that background loop.
 */
abstract class ManagedServiceHandler(val managedService: ManagedServiceType, jarName: String, private val ctx : LoggingContext,
                                     private val configContext: ConfigContext, private val obfuscationOptions: ObfuscationOptions) : AutoCloseable, ServiceConfigurationHandler,
                                                                                                               ServiceLifeCycleHandler {

    /**
     * Timeouts for the start, stop and health waits, and the pause between polls in waitUntil.
     */
    companion object {
        private val SERVICE_START_TIMEOUT_SECONDS : Duration = Duration.ofSeconds(30)
        private val SERVICE_STOP_TIMEOUT_SECONDS : Duration = Duration.ofSeconds(30)
        private val SERVICE_HEALTH_TIMEOUT_SECONDS : Duration = Duration.ofSeconds(120)
        private const val BACKUP_FILE_SUFFIX = "_bak"
        private val BACKOFF_INTERVAL: Duration = Duration.ofSeconds(3)

        /**
         * Builds the `--working-dir` startup argument, or an empty string when the working directory is the current one.
         */
        fun buildWorkingDirStartupArg(configContext: ConfigContext): String {

            // For example, a working directory of /opt/svc gives "--working-dir /opt/svc". The
            // default empty path gives "", so no argument is added.
            return if (configContext.workingDirectory != Paths.get("")) "--working-dir ${configContext.workingDirectory}" else ""
        }
    }

    /**
     * Arguments that startService uses when the caller passes none.
     */
    protected abstract fun startupArgs() : List<String>

    protected fun getServiceName() = managedService.serviceName

    /**
     * File name of this service's configuration. It is resolved against the working directory only
     * at the point of use.
     */
    private val configName: String = managedService.configurationFileName()
    // Scheduled executor that periodically ticks service status in logs.
    private var processStatusExecutor : ScheduledExecutorService? = Executors.newSingleThreadScheduledExecutor().also { it.schedule(Runnable { updateStatus() }, 1, TimeUnit.SECONDS) }

    /**
     * Chooses the process implementation once, at construction, from the host OS. Both variants
     * get the same jar, service name, config name and working directory.
     */
    private val handler : ProcessHandler = when (SystemUtils.IS_OS_WINDOWS) {
        true -> WindowsProcessHandler(jarName, getServiceName(), ctx, configName, configContext.workingDirectory)
        else -> UnixProcessHandler(jarName, getServiceName(), ctx, configName, configContext.workingDirectory)
    }

    /**
     * Stops the status loop from rescheduling. A tick that is already queued may still run once.
     */
    override fun close() {
        processStatusExecutor?.shutdown()
    }

    /**
     * Each tick logs liveness and then schedules the next tick one second later. This gives a
     * fixed-delay loop that only shutdown in close ends.
     */
    private fun updateStatus() {
        ctx.ops.debug { "Service ${getServiceName()} health status: ${isServiceRunning()}" }
        processStatusExecutor?.schedule(Runnable { updateStatus() }, 1, TimeUnit.SECONDS)
    }

    /**
     * Maps the given service type to its config class. The type comes from the argument, not from
     * managedService, so one handler can read another service's file. The when covers all three
     * types, so nothing falls through.
     */
    fun readServiceConfig(service : ManagedServiceType) : UserServiceConfig<RuntimeConfig> {
        return when(service) {
            ManagedServiceType.NETWORK_MAP -> {
                readConfigImpl<UserNetworkMapConfig>(service)
            }
            ManagedServiceType.SIGNER -> readConfigImpl<UserSigningServiceConfig>(service)
            ManagedServiceType.IDENTITY_MANAGER -> {
                return readConfigImpl<UserIMConfig>(service)
            }
        }
    }

    /**
     * Reified so that T's class can be passed to the masking and the parser. The cast at the end
     * trusts that parseAs produced a T.
     */
    private inline fun <reified T : UserServiceConfig<RuntimeConfig>> readConfigImpl(service: ManagedServiceType): T {
        val path = service.configurationFileName().withWorkingDir()
        // A non-null result means decoding options were configured. A null result means the file
        // is parsed as plain text.
        val obfuscationOptionsIfDefined = obfuscationOptions.getObfuscationOptionsIfDefined()

        // Missing files raise an error instead of giving an empty config. The custom includer
        // records include targets it cannot find, and those records are turned into errors after
        // parsing.
        val parseOptions = ConfigParseOptions.defaults().setAllowMissing(false).setIncluder(IncludedFileParser())

        val config = if (obfuscationOptionsIfDefined != null) {
            val deobfuscatedContent = try {
                ctx.ops.info("Deobfuscating using the standalone tool.")
                ConfigObfuscator.deobfuscateConfiguration(path.getAndValidateFile().readText(), obfuscationOptionsIfDefined).content
            } catch (e: DeobfuscationFailedException) {
                ctx.ops.warn("Configuration deobfuscation failed. Retrying using deprecated CENM deobfuscation tool.")
                val file = path.getAndValidateFile().readText()
                // The fallback decoder gets the passphrase with every colon stripped (for example
                // "ab:cd" becomes "abcd") and the seed as raw bytes. A null passphrase or seed is
                // passed through as null.
                file.oldDeobfuscateConfiguration(obfuscationOptionsIfDefined.cliPassphrase?.replace(":", "")?.toByteArray(), obfuscationOptionsIfDefined.cliSeed?.toByteArray()).content
            }
            // Decoded text is parsed with the same options, so includes and missing-file handling
            // behave as they do for a plain file.
            ConfigFactory.parseString(deobfuscatedContent, parseOptions)
        } else {
            ConfigFactory.parseFile(path.getAndValidateFile(), parseOptions)
        }.resolve()

        // Keys matching "password" are masked in a copy of the config. Only that copy is logged;
        // the unmasked config is what gets parsed.
        val maskedConfig = createMaskedConfig(T::class, config, "password")
        ctx.ops.info("Passwords in '${T::class.simpleName}' configuration file are removed from logs.")
        ctx.ops.info(maskedConfig.root().render(ConfigRenderOptions.defaults().setOriginComments(false)))

        return try {
            // Errors that parseAs collects are returned alongside the result instead of being
            // thrown. They are gathered into a mutable set so that include errors can be added to
            // them.
            val parsingResult = parseAs(config, T::class, ctx = ctx)
            ConfigFile(parsingResult.result, parsingResult.errors.toMutableSet())
        } catch (e: ConfigException) {
            // An unresolved substitution gets its own error code. Any other ConfigException is
            // reported as a parse error with its message, or with an empty list if there is no
            // message.
            if (e is ConfigException.UnresolvedSubstitution) {
                throw ConfigParsingException("Config substitution error", e, ConfigErrors.SUBSTITUTION_ERROR, e.message?.let { listOf(it) } ?: emptyList())
            }
            throw ConfigParsingException("Error while validating config.", e, ConfigErrors.PARSE_ERROR, e.message?.let { listOf(it) } ?: emptyList())
        }.also {
            // Runs only when parsing succeeded. Each include the includer could not find becomes a
            // MISSING_IMPORT error named after the file, so a missing include fails the read just
            // like a validation error.
            it.parseErrors.addAll((parseOptions.includer as IncludedFileParser).missingFiles.map { file -> ParsingError(file.name, ParsingErrorCause.MISSING_IMPORT) })
        }.printErrorsAndGetConfig() as T
    }

    /**
     * Turns any collected error into an exception. For example, a single missing include "db.conf"
     * produces "Error: MISSING_IMPORT in db.conf".
     */
    private fun ConfigFile<*>.printErrorsAndGetConfig(): Any? {

        if (parseErrors.isNotEmpty()) {
            val parseErrorString = parseErrors.joinToString(transform = { "Error: ${it.cause} in ${it.path}" })
            ctx.ops.error({"Error parsing config file for service: $parseErrorString"})
            throw ConfigParsingException("Error parsing configuration: $parseErrorString")
        } else {
            return config
        }
    }

    /**
     * True only when a process exists and is alive. With no process started yet, the result is
     * false.
     */
    fun isServiceRunning() = handler.process?.isAlive == true
    fun isServiceStopped() = !isServiceRunning()

    /**
     * Checks the condition before checking the clock, so a condition that already holds returns
     * true with no sleep. Otherwise it sleeps 3 seconds between checks. With a 30-second timeout,
     * that means roughly eleven checks before it logs the message and returns false.
     */
    private fun waitUntil(condition : () -> Boolean, timeoutDuration: Duration, timeoutErrorMessage : String): Boolean {
        val stopwatch = Stopwatch.createStarted()
        while (!condition()) {
            if(stopwatch.elapsed(TimeUnit.MILLISECONDS) >= timeoutDuration.toMillis()) {
                ctx.ops.error { timeoutErrorMessage }
                return false
            }
            Thread.sleep(BACKOFF_INTERVAL.toMillis())
        }
        return true
    }

    /**
     * If the process is already alive, it logs a warning and reports success without starting
     * again. Otherwise it blocks until the process is alive or 30 seconds have passed.
     */
    fun startService(args : List<String> = startupArgs()) : Boolean {

        if (this.isServiceRunning()) {
            ctx.ops.warn { "WARNING: Service ${getServiceName()} is already running, won't start again." }
            return true
        } else {
            // Blocking start
            ctx.ops.info { "Starting ${getServiceName()} service." }
            handler.startService(args)
            return waitUntil(this::isServiceRunning, SERVICE_START_TIMEOUT_SECONDS, "Error starting up managed service: ${getServiceName()}, timed out" )
        }
    }

    /**
     * The handler gets 30 seconds to stop the process, and then liveness is polled for up to
     * another 30 seconds. The call can therefore block for about a minute.
     */
    fun stopService() : Boolean {
        handler.stopService(SERVICE_STOP_TIMEOUT_SECONDS.seconds, TimeUnit.SECONDS)
        return waitUntil(this::isServiceStopped, SERVICE_STOP_TIMEOUT_SECONDS, "Error shutting down managed service: ${getServiceName()}, timed out")
    }

    override fun configurationExists(): Boolean {
        return Files.exists(configContext.resolve(configName))
    }

    /**
     * Replaces this service's own config file with the given source file.
     */
    override fun updateConfigurationFile(fileName: String): Boolean {
        return updateConfigurationFile(fileName, this.configName)
    }

    /**
     * Copies the source over the destination and then deletes the source, both resolved against
     * the working directory. If the delete fails after a successful copy, the destination is
     * already replaced but the method still returns false.
     */
    override fun updateConfigurationFile(sourceFileName: String, destinationFileName: String): Boolean {
        ctx.ops.info { "Updating configuration file $destinationFileName from $sourceFileName" }
        return try {
            FileUtils.copyFile(File(sourceFileName).withWorkingDir(), File(destinationFileName).withWorkingDir())
            FileUtils.forceDelete(File(sourceFileName).withWorkingDir())
            true
        } catch(e: Exception) {
            ctx.ops.error { "ERROR: Tried replacing config file $destinationFileName with file $sourceFileName but got exception, $e" }
            false
        }
    }

    /**
     * Keeps a copy next to the config, with "_bak" appended to the full file name. For example,
     * "nm.conf" becomes "nm.conf_bak". A later backup overwrites the earlier one.
     */
    override fun backupConfigurationFiles(): Boolean {
        ctx.ops.info { "Backing up configuration file $configName to ${configName}${BACKUP_FILE_SUFFIX}"}
        return try {
            FileUtils.copyFile(File(configName).withWorkingDir(), File("${configName}${BACKUP_FILE_SUFFIX}").withWorkingDir())
            true
        } catch(e:Exception) {
            ctx.ops.error { "ERROR: Tried backing up config file $configName but got exception" }
            false
        }
    }

    /**
     * Renames the file by appending "_broken". Unlike the backup, this is a move, so the original
     * name no longer exists afterwards.
     */
    override fun moveBrokenConfigurationFile(fileName: String): Boolean {
        return try {
            FileUtils.moveFile(File(fileName).withWorkingDir(), File("${fileName}_broken").withWorkingDir())
            true
        } catch(e: Exception) {
            ctx.ops.error { "ERROR: Tried renaming config file $fileName but got exception" }
            false
        }
    }

    /**
     * Copies the "_bak" file back over the config and leaves the backup in place, so the restore
     * can be repeated.
     */
    override fun restoreBackupConfigurationFiles(): Boolean {
        ctx.ops.info { "Restoring configuration file ${configName}${BACKUP_FILE_SUFFIX} to $configName"}
        return try {
            FileUtils.copyFile(File("${configName}${BACKUP_FILE_SUFFIX}").withWorkingDir(), File(configName).withWorkingDir())
            true
        } catch(e: Exception) {
            ctx.ops.error { "ERROR: Tried restoring file ${configName}${BACKUP_FILE_SUFFIX} but got exception" }
            false
        }
    }

    /**
     * Polls the lifecycle health check for up to 120 seconds.
     */
    fun waitUntilHealthy() : Boolean {
        ctx.ops.info { "Waiting for service: ${getServiceName()} to become healthy" }
        return waitUntil(this::isServiceHealthy, SERVICE_HEALTH_TIMEOUT_SECONDS, "Service ${getServiceName()} didn't become healthy in time")
    }

    fun waitUntilStopped() : Boolean {
        return waitUntil(this::isServiceStopped, SERVICE_STOP_TIMEOUT_SECONDS, "${getServiceName()} could not stop in time")
    }

    fun waitUntilStarted() : Boolean {
        return waitUntil(this::isServiceRunning, SERVICE_START_TIMEOUT_SECONDS, "${getServiceName()} could not start up in time")
    }

    /**
     * Both helpers resolve relative names against the working directory through configContext.
     * They use the outer instance explicitly because they are extension functions.
     */
    private fun File.withWorkingDir(): File {
        return this@ManagedServiceHandler.configContext.resolve(this.toPath()).toFile() ?: this
    }

    private fun String.withWorkingDir(): Path {
        return this@ManagedServiceHandler.configContext.resolve(this)
    }
}
