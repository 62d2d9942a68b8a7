/*
 * Runs the network map service from the command line, or applies one network parameters change
 * instead and stops without starting the service. executeCommand sets up error reporting, resolves
 * parameter-related paths against the working directory, checks the flags, then runs
 * startNetworkMapContainer inside suppressSqlException. That method parses the config, rewrites
 * its SSL store paths, validates it and converts it to a runtime config. It then either opens the
 * database and hands a command to NetworkParametersUpdateHandler, or builds NetworkMapService,
 * registers a shutdown hook and starts it. The picocli mixin fields must be filled before
 * executeCommand runs.
 */
package com.r3.enm.services.networkmap

import com.r3.corda.networkmanage.common.migration.MigrationManager
import com.r3.corda.networkmanage.common.utils.IllegalSeedArgument
import com.r3.corda.networkmanage.common.utils.ServiceCommand
import com.r3.corda.networkmanage.common.utils.Validated
import com.r3.corda.networkmanage.common.utils.WorkingDirConfigFilePathArgsParser
import com.r3.corda.networkmanage.common.utils.obfuscationOptionsIfDefined
import com.r3.enm.logging.LoggingContext
import com.r3.enm.logging.errorReporting.CenmErrorContextProvider
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.ConfigFile
import com.r3.enm.nsconfig.ConfigParsingException
import com.r3.enm.nsconfig.parseFile
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.user.UserNetworkMapConfig
import com.r3.enm.nsconfig.user.UserNetworkParametersConfig
import com.r3.enm.nspersistence.configureNetworkMapDatabase
import com.r3.enm.nspersistence.impl.PersistentNetworkMapStorage
import com.r3.enm.nspersistence.migration.MigrationType
import com.r3.enm.services.identitymanager.DebugCmdLineOptions
import com.r3.enm.services.identitymanager.NetworkParametersCmd
import com.r3.enm.services.identitymanager.NetworkParametersUpdateHandler
import com.r3.enm.services.networkmap.commandline.NetworkParametersParser
import java.nio.file.Path
import kotlin.concurrent.thread
import picocli.CommandLine

@CommandLine.Command(name = "network-map",
                     description = ["Run Network Map service. Please consult the docs at [docs.corda.net] for more information."],
                     header = ["\n@|bold,underline Running network map service|@"])
/**
 * configFileOverride takes the place of the single config file named on the command line.
 * parametersHandlerOverride replaces the mixin parser at the start of executeCommand.
 */
class RunNetworkMapCommand(override val ctx: LoggingContext = LoggingContext("network-map"),
                           private val configFileOverride: Path? = null,
                           private val parametersHandlerOverride: NetworkParametersParser? = null) : ServiceCommand("Network Map",
        "running network map"), Validated {

    @CommandLine.Mixin
    lateinit var configParser: WorkingDirConfigFilePathArgsParser

    @CommandLine.Mixin
    lateinit var debugHandler: DebugCmdLineOptions

    /**
     * Mutable on purpose: it can be swapped for parametersHandlerOverride, and
     * amendParamFilesLocations rewrites its path fields in place, so every later read sees
     * resolved paths.
     */
    @CommandLine.Mixin
    private lateinit var parametersHandler: NetworkParametersParser

    override fun validator(): List<ConfigParsingException> {
        // Joins the error lists of all three mixins, so one call reports problems from every
        // option group together.
        return (configParser.validator() + this.parametersHandler.validator()) + debugHandler.validator()
    }

    override fun executeCommand(commandLine: CommandLine) {
        CenmErrorContextProvider.initialiseErrorReporting(ctx)
        opsLogger.info { "Working directory ${configParser.workingDir}, will look for configs and certificate files here" }
        // Must run before amendParamFilesLocations. Otherwise the override's relative paths would
        // not be resolved against the working directory.
        parametersHandlerOverride?.let { parametersHandler = it }
        amendParamFilesLocations()

        try {
            validateCommandLineFlags()
        } catch (e: IllegalSeedArgument) {
            // The bad seed argument is logged for operators and then rethrown, so the command
            // still fails.
            opsLogger.error(e.message)
            throw e
        }
        validate(ctx)
        opsLogger.info("Starting Network Services...")
        suppressSqlException(serviceName) { startNetworkMapContainer() }
    }

    private fun startNetworkMapContainer() {
        // Parse network map config file
        val networkMapConfigPath: Path = configParser.workingDir.resolve(configFileOverride ?: configParser.configFiles.single())
        // Fields named password are masked in what the parser reports.
        val parsingResult = networkMapConfigPath.parseFile<UserNetworkMapConfig>(ctx, obfuscationOptions.obfuscationOptionsIfDefined, maskField = "password")
        // Stops on parse errors before any path rewriting or validation is attempted.
        parsingResult.exitAndReportOnError(ctx)

        // Amend config paths so they are relative to working dir
        val amendedConfig = amendNMConfig(parsingResult.config)

        // Validate config
        val configContext = ConfigContext(configParser.workingDir)
        // Validation runs on the amended config, so store files are checked at their
        // working-directory locations rather than relative to the process's current directory.
        val validatedConfig = ConfigFile(amendedConfig)
        validatedConfig.validate(configContext)
        validatedConfig.exitAndReportOnError(ctx)

        // Convert user config to runtime config
        val runtimeNetworkMapConfig = validatedConfig.config.toRuntimeConfig(configContext)


        // Setting any one of the three flags selects update mode. In this branch the network map
        // service is never started.
        if (parametersHandler.setNetworkParametersFile != null || parametersHandler.flagDay || parametersHandler.cancelUpdate) {
            // Update Parameters CLI

            val dataSourceProperties = runtimeNetworkMapConfig.database.toDataSourceProperties()

            // use closes the database resource when the block ends, including when migration
            // validation or the update throws.
            configureNetworkMapDatabase(dataSourceProperties, runtimeNetworkMapConfig.database, ctx).use {
                // Validate DB against up to date schema
                val migrationManager = MigrationManager(MigrationType.NETWORK_MAP, it, ctx)
                // The schema must match the current migrations before any storage is touched.
                // debugHandler.ignoreMigration is passed through to relax this check.
                migrationManager.validate(debugHandler.ignoreMigration)

                val persistentNMStorage = PersistentNetworkMapStorage(it, ctx)
                val networkParametersUpdateHandler = NetworkParametersUpdateHandler(persistentNMStorage, ctx)

                // Precedence runs set-file, then flag day, then cancel. For example, passing both
                // flagDay and cancelUpdate produces only FlagDay.
                val setParametersCmd: NetworkParametersCmd? =
                        if (parametersHandler.setNetworkParametersFile != null) {
                            getSetNetworkParametersCmd(configContext = configContext, identityManagerLocation = runtimeNetworkMapConfig.identityManager, handler = networkParametersUpdateHandler)
                        } else if (parametersHandler.flagDay) {
                            NetworkParametersCmd.FlagDay
                        } else {
                            if (parametersHandler.cancelUpdate) {
                                NetworkParametersCmd.CancelUpdate
                            } else {
                                null // if this condition is satisfied, Network Map service will not be started
                            }
                        }

                // When no command was chosen, nothing is processed.
                setParametersCmd?.let { cmd ->
                    networkParametersUpdateHandler.processNetworkParameters(cmd)
                }
            }
        } else {
            // General ENM running flow

            val advertiseParametersUpdateProperties = AdvertiseParametersUpdateProperties(networkParametersFile = parametersHandler.networkParameters,
                    networkRootTrustStoreFile = parametersHandler.networkTrustStoreFile,
                    networkTrustStorePassword = parametersHandler.networkTrustStorePassword,
                    networkRootCertificateAlias = parametersHandler.networkRootCertificateAlias)

            // Start the service
            val networkMapService = NetworkMapService(
                    advertiseParametersUpdateProperties = advertiseParametersUpdateProperties,
                    config = runtimeNetworkMapConfig,
                    configContext = configContext,
                    cmdLineParams = debugHandler,
                    loggingContext = ctx
            )

            // Runtime shutdown hook
            Runtime.getRuntime().addShutdownHook(thread(start = false, name = "ShutdownHook") { networkMapShutdownHook(networkMapService) })

            // The shutdown hook is registered before start, so a shutdown that arrives during
            // startup still reaches networkMapShutdownHook.
            networkMapService.start()
        }
    }

    /**
     * @return User's configuration with all relative paths amended so they're relative to the working directory.
     */
    fun amendNMConfig(config: UserNetworkMapConfig): UserNetworkMapConfig {
        // Only keyStore and trustStore inside the ssl blocks of enmListener, identityManager and
        // revocation are rewritten. copy keeps every other field, and a missing section or missing
        // ssl block stays null.
        return config.copy(
                enmListener = config.enmListener?.copy(
                        ssl = config.enmListener?.ssl?.let {
                            it.copy(
                                    keyStore = amendStoreLocation(it.keyStore, configParser.workingDir),
                                    trustStore = amendStoreLocation(it.trustStore, configParser.workingDir)
                            )
                        }
                ),
                identityManager = config.identityManager?.copy(
                        ssl = config.identityManager?.ssl?.let {
                            it.copy(
                                    keyStore = amendStoreLocation(it.keyStore, configParser.workingDir),
                                    trustStore = amendStoreLocation(it.trustStore, configParser.workingDir)
                            )
                        }
                ),
                revocation = config.revocation?.copy(
                        ssl = config.revocation?.ssl?.let {
                            it.copy(
                                    keyStore = amendStoreLocation(it.keyStore, configParser.workingDir),
                                    trustStore = amendStoreLocation(it.trustStore, configParser.workingDir)
                            )
                        }
                )
        )
    }

    /**
     * Relies on setNetworkParametersFile being non-null, which the caller checks before calling.
     */
    private fun getSetNetworkParametersCmd(configContext: ConfigContext, identityManagerLocation: RuntimeRemoteENMServiceConfig, handler: NetworkParametersUpdateHandler): NetworkParametersCmd.Set {
        // Unlike the main config, the parameters file is parsed without the extra parsing options.
        val parsingResult = parametersHandler.setNetworkParametersFile!!.parseFile<UserNetworkParametersConfig>(ctx, maskField = "password")
        // Errors from validation are reported and end the process before the config is converted.
        parsingResult.validate(configContext)
        parsingResult.exitAndReportOnError(ctx)
        // Convert user config to runtime config
        val runtimeNetworkParametersConfig = parsingResult.config.toRuntimeConfig(configContext)

        // The trust store path given here is already resolved against the working directory by
        // amendParamFilesLocations.
        return handler.createSetParametersCmd(
                runtimeNetworkParametersConfig,
                this.parametersHandler.networkTrustStoreFile,
                this.parametersHandler.networkTrustStorePassword,
                this.parametersHandler.networkRootCertificateAlias,
                identityManagerLocation)
    }

    private fun amendParamFilesLocations() {
        // Only the trust store and set-parameters paths are rewritten; networkParameters is passed
        // to the service as given. For example, with workingDir /opt/nm, ../certs/trust.jks
        // becomes /opt/certs/trust.jks once normalize removes the "..".
        parametersHandler.networkTrustStoreFile?.let { this.parametersHandler.networkTrustStoreFile = configParser.workingDir.resolve(it).normalize() }
        parametersHandler.setNetworkParametersFile?.let { this.parametersHandler.setNetworkParametersFile = configParser.workingDir.resolve(it).normalize() }
    }
}
