/*
 * Runs the identity manager service as a command-line command. It checks the flags, then reads the
 * one config file from the working directory, decoding it first when decoding options are given,
 * and logs a copy with passwords masked. It parses that into UserIMConfig and reports parse errors
 * and missing includes before validating against the working directory, and reports again after
 * validation. The valid config is turned into its runtime form and handed to an IMService, which
 * gets a shutdown hook that closes it. The includer built for parsing records missing included
 * files, so it is read only after parsing.
 */
package com.r3.enm.services.identitymanager

import com.r3.corda.networkmanage.common.utils.IllegalSeedArgument
import com.r3.corda.networkmanage.common.utils.ServiceCommand
import com.r3.corda.networkmanage.common.utils.Validated
import com.r3.corda.networkmanage.common.utils.WorkingDirConfigFilePathArgsParser
import com.r3.corda.networkmanage.common.utils.getObfuscationOptionsIfDefined
import com.r3.enm.logging.LoggingContext
import com.r3.enm.logging.errorReporting.CenmErrorContextProvider
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.ConfigErrors
import com.r3.enm.nsconfig.ConfigFile
import com.r3.enm.nsconfig.ConfigParsingException
import com.r3.enm.nsconfig.IncludedFileParser
import com.r3.enm.nsconfig.ParsingError
import com.r3.enm.nsconfig.ParsingErrorCause
import com.r3.enm.nsconfig.createMaskedConfig
import com.r3.enm.nsconfig.getAndValidateFile
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.legacy.oldDeobfuscateConfiguration
import com.r3.enm.nsconfig.runtime.RuntimeIMConfig
import com.r3.enm.nsconfig.user.UserIMConfig
import com.r3.libs.obfuscator.ConfigObfuscator
import com.r3.libs.obfuscator.DeobfuscationFailedException
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigRenderOptions
import picocli.CommandLine
import java.nio.file.Path
import kotlin.concurrent.thread

@CommandLine.Command(
        name = "identity-manager",
        description = ["Run Identity Manager service. Please consult the docs at [docs.corda.net] for more information."],
        header = ["\n@|bold,underline Running identity manager service|@"]
)
/**
 * When configFileOverride is set it takes the place of the config path given on the command line,
 * and it is still resolved against the working directory.
 */
class RunIdentityManagerCommand(override val ctx: LoggingContext = LoggingContext("identity-manager"),
                                private val configFileOverride: Path? = null)
    : ServiceCommand("Identity Manager", "running identity manager"), Validated {

    @CommandLine.Mixin
    lateinit var configParser: WorkingDirConfigFilePathArgsParser

    @CommandLine.Mixin
    lateinit var debugHandler: DebugCmdLineOptions

    /**
     * Errors from both mixins are joined into one list, so problems in the path flags and the
     * debug flags can be reported together.
     */
    override fun validator(): List<ConfigParsingException> = configParser.validator() + debugHandler.validator()

    override fun executeCommand(commandLine: CommandLine) {
        // Error reporting is set up before any check, so every failure below is reported under
        // this command's logging context.
        CenmErrorContextProvider.initialiseErrorReporting(ctx)

        try {
            validateCommandLineFlags()
        } catch (e: IllegalSeedArgument) {
            // The error is logged to the ops log and then rethrown, so a bad seed argument still
            // ends the command.
            opsLogger.error(e.message)
            throw e
        }

        validate(ctx)

        opsLogger.info { "Working directory ${configParser.workingDir}, will look for configs and certificate files here" }
        try {
            // Parse and load up configuration
            val configFile = configParser.workingDir.resolve(configFileOverride ?: configParser.configFiles.single())

            // user IM file parser
            val obfuscationOptions = getObfuscationOptionsIfDefined(obfuscationOptions)
            // setAllowMissing(false) makes a missing file fail parsing instead of giving an empty
            // config.
            val parseOptions = ConfigParseOptions.defaults()
                    .setAllowMissing(false)
                    .setIncluder(IncludedFileParser())

            val config = if (obfuscationOptions != null) {
                val deobfuscationResult = try {
                    ctx.ops.info("Deobfuscating using the standalone tool.")
                    ConfigObfuscator.deobfuscateConfiguration(getAndValidateFile(configFile).readText(), obfuscationOptions)
                } catch (e: DeobfuscationFailedException) {
                    // Try using the deprecated CENM tool to provide backwards compatibility with customers using old
                    // configuration files
                    ctx.ops.warn("Configuration deobfuscation failed. Retrying using deprecated CENM deobfuscation tool.")

                    // Colons are stripped from the passphrase before it becomes bytes; a
                    // passphrase or seed that is absent is passed on as null.
                    oldDeobfuscateConfiguration(getAndValidateFile(configFile).readText(),
                            obfuscationOptions.cliPassphrase?.replace(":", "")?.toByteArray(),
                            obfuscationOptions.cliSeed?.toByteArray())
                }
                val content = deobfuscationResult.content
                ConfigFactory.parseString(content, parseOptions)
            } else {
                ConfigFactory.parseFile(getAndValidateFile(configFile), parseOptions)
            }.resolve()

            // remove tags from the config that should not be printed out
            val maskedConfig = createMaskedConfig(UserIMConfig::class, config, "password")
            ctx.ops.info("Passwords in '${UserIMConfig::class.simpleName}' configuration file are removed from logs.")
            // Only the masked copy is rendered, without origin comments, so password values never
            // reach the log.
            ctx.ops.info(maskedConfig.root().render(ConfigRenderOptions.defaults().setOriginComments(false)))

            val configFileParsed = try {
                val parsingResult = config.parseAs(UserIMConfig::class, ctx = ctx)
                ConfigFile(parsingResult.result, parsingResult.errors.toMutableSet())
            } catch (e: ConfigException) {
                // An unresolved substitution gets its own SUBSTITUTION_ERROR code and any other
                // ConfigException becomes PARSE_ERROR; the message is passed as a parameter only
                // when it is not null.
                when (e) {
                    is ConfigException.UnresolvedSubstitution -> throw ConfigParsingException(
                            "Config substitution error", cause = e, code = ConfigErrors.SUBSTITUTION_ERROR,
                            parameters = listOf(e.message).filterNotNull()
                    )
                    else -> throw ConfigParsingException(
                            "Error while validating config.", cause = e, code = ConfigErrors.PARSE_ERROR,
                            parameters = listOf(e.message).filterNotNull()
                    )
                }
            }

            val parsingIncluder = parseOptions.includer as IncludedFileParser
            // Each include the parser could not find becomes a MISSING_IMPORT error, so it is
            // reported alongside the parse errors.
            configFileParsed.parseErrors.addAll(parsingIncluder.missingFiles.map { ParsingError(it.name, ParsingErrorCause.MISSING_IMPORT) })
            // This stops before validation if parsing left errors, so validate only ever sees a
            // config that parsed.
            configFileParsed.exitAndReportOnError(ctx)

            // convert to copy runtime config
            val configContext = ConfigContext(configParser.workingDir)
            configFileParsed.validate(configContext)
            // A second report is needed because validate can add new errors to the same set.
            configFileParsed.exitAndReportOnError(ctx)

            val runtimeConfig = configFileParsed.config.toRuntimeConfig(configContext)
            opsLogger.info("Starting Network Services...")
            suppressSqlException(serviceName) {
                startNetworkServicesContainer(runtimeConfig)
            }
        } catch (e: IllegalArgumentException) {
            // single() throws IllegalArgumentException when more than one path was given. With two
            // paths and no override, it logs the error and returns; in any other case the
            // exception is rethrown.
            if (configFileOverride != null || configParser.configFiles.size <= 1) throw e
            opsLogger.error { "Incorrect amount of config paths has been specified. Should be exactly one." }
        }
    }

    private fun startNetworkServicesContainer(config: RuntimeIMConfig) {
        val networkServicesContainer = IMService(config, debugHandler, ctx)
        // The hook thread is created unstarted, so the JVM runs it at shutdown. It is added before
        // start(), so close() is registered even if start() fails or blocks.
        Runtime.getRuntime().addShutdownHook(thread(start = false, name = "ShutdownHook") {
            networkServicesContainer.close()
        })
        networkServicesContainer.start()
    }
}
