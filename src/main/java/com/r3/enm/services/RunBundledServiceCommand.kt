/*
 * Starts one or more network services from a single command line, either as the user lists them
 * with matching config files or by working out the one service a lone config file fits.
 * executeCommand checks that the services and files line up, builds one command per pair and runs
 * each in turn over the same raw arguments. When no services are named, deduceServiceFromConfig
 * tries the config file against each format through parseConfig, which reads, optionally decodes,
 * resolves and validates it and collects any parsing errors.
 */
package com.r3.enm.services

import com.r3.corda.networkmanage.common.utils.BaseServiceCommand
import com.r3.corda.networkmanage.common.utils.ServiceCommand
import com.r3.corda.networkmanage.common.utils.WorkingDirConfigFilePathArgsParser
import com.r3.corda.networkmanage.common.utils.commandLineRunExitOnError
import com.r3.corda.networkmanage.common.utils.getObfuscationOptionsIfDefined
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigErrors
import com.r3.enm.nsconfig.ConfigFile
import com.r3.enm.nsconfig.ConfigParsingException
import com.r3.enm.nsconfig.IncludedFileParser
import com.r3.enm.nsconfig.ParsingError
import com.r3.enm.nsconfig.ParsingErrorCause
import com.r3.enm.nsconfig.ValidatableConfig
import com.r3.enm.nsconfig.createMaskedConfig
import com.r3.enm.nsconfig.getAndValidateFile
import com.r3.enm.nsconfig.legacy.oldDeobfuscateConfiguration
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.user.UserIMConfig
import com.r3.enm.nsconfig.user.UserNetworkMapConfig
import com.r3.enm.services.identitymanager.RunIdentityManagerCommand
import com.r3.enm.services.networkmap.RunNetworkMapCommand
import com.r3.enm.services.networkmap.commandline.NetworkParametersParser
import com.r3.enm.services.zone.RunZoneCommand
import com.r3.libs.obfuscator.ConfigObfuscator
import com.r3.libs.obfuscator.DeobfuscationFailedException
import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigRenderOptions
import java.nio.file.Path
import picocli.CommandLine
import picocli.CommandLine.Command
import picocli.CommandLine.Mixin
import picocli.CommandLine.ParameterException

/**
 * rawArgs is kept whole because every inner command re-parses the full argument array itself.
 */
@Command
class RunBundledServiceCommand(private val rawArgs:  Array<String>, override val ctx: LoggingContext = LoggingContext("bundled-service")) : ServiceCommand("Bundled Service") {

    /**
     * Supplies the working directory and the config files, in the order they were given.
     */
    @Mixin
    lateinit var configParser: WorkingDirConfigFilePathArgsParser

    /**
     * The same instance is handed on to the Network Map command, so network parameter arguments
     * parsed here reach that service.
     */
    @Mixin
    private lateinit var parametersHandler: NetworkParametersParser

    override fun executeCommand(commandLine: CommandLine) {
        opsLogger.info("Starting Bundled Services...")
        val specifiedServices = services
        // With no services named, the deduced command reads its own options from rawArgs, since it
        // is built without any override.
        if (specifiedServices == null) {
            commandLineRunExitOnError((deduceServiceFromConfig(commandLine) as Runnable), *rawArgs)
            return
        }
        // Services and files pair by position, so the counts must match exactly; two services with
        // one file fails here rather than being silently dropped by zip.
        if (specifiedServices.size != configParser.configFiles.size) {
            throw ParameterException(commandLine, "Number of provided services must match number of provided config files")
        }
        // Network parameter options are only accepted if at least one listed service is the
        // Network Map.
        if (parametersHandler.anyArgumentsDefined()) {
            if (specifiedServices.all { serviceType -> serviceType != ServiceCommand.ServiceType.NETWORK_MAP }) {
                throw ParameterException(commandLine, "Network Parameter arguments cannot be used if the Network Map is not present among the provided services")
            }
        }
        // For example, services [IDENTITY_MANAGER, NETWORK_MAP] with files [a.conf, b.conf] give
        // an Identity Manager on a.conf and a Network Map on b.conf.
        val serviceCommands = specifiedServices.zip(configParser.configFiles).map { (service, configFile) ->
            when (service) {
                ServiceCommand.ServiceType.IDENTITY_MANAGER -> RunIdentityManagerCommand(configFileOverride = configFile)
                ServiceCommand.ServiceType.NETWORK_MAP -> RunNetworkMapCommand(configFileOverride = configFile, parametersHandlerOverride = parametersHandler)
                // The Zone command takes no config override, so its paired file is not passed to
                // it.
                ServiceCommand.ServiceType.ZONE_SERVICE -> RunZoneCommand()
            }
        }
        // Commands run in list order, each given the full raw argument array. The Zone, which
        // knows no -S or -f, leaves the launcher's arguments unmatched.
        serviceCommands.forEach { commandLineRunExitOnError((it as Runnable), *rawArgs, unmatchedArgumentsAllowed = it is RunZoneCommand) }
    }

    // Tries the Identity Manager config format first, then the Network Map one.
    private fun deduceServiceFromConfig(commandLine: CommandLine): ServiceCommand {
        // Deduction needs exactly one config file; any other count asks the user to name the
        // services.
        return if (configParser.configFiles.size == 1) {
            val imConfig = parseConfig<UserIMConfig>(prependWithWorkingDir(configParser.configFiles.single()))
            // Any exception thrown by parseConfig escapes at once, so only a file that parses but
            // fails field validation moves on to the Network Map attempt.
            if (imConfig.parseErrors.isEmpty()) {
                consoleLogger.warn("Deduced Identity Manager service from provided config file...")
                opsLogger.warn("Deduced Identity Manager service from provided config file...")
                RunIdentityManagerCommand()
            } else {
                val nmConfig = parseConfig<UserNetworkMapConfig>(prependWithWorkingDir(configParser.configFiles.single()))
                if (nmConfig.parseErrors.isEmpty()) {
                    consoleLogger.warn("Deduced Network Map service from provided config file...")
                    opsLogger.warn("Deduced Network Map service from provided config file...")
                    RunNetworkMapCommand()
                } else {
                    throw ParameterException(commandLine, "Could not deduce service, only Identity Manager and Network Map deduction is supported. Check if the config file is formed correct")
                }
            }
        } else {
            throw ParameterException(commandLine, "You can only provide one config file. If you provide more than one config file, you should specify corresponding services.\n" +
                    "One of the correct command forms: java -jar bundled.jar -f <conf_1> ... -f <conf_n> -S <service_1> ... -S <service_n>")
        }
    }

    /**
     * Returns the typed config together with a mutable set of errors, not throwing on field-level
     * problems, so callers can test parseErrors.
     */
    private inline fun <reified T : ValidatableConfig> parseConfig(configFile: Path): ConfigFile<T> {
        val obfuscatorCliOptions = getObfuscationOptionsIfDefined(this.obfuscationOptions)
        // A single includer instance is kept in the options so the files it could not find can be
        // read back after parsing.
        val parseOptions = ConfigParseOptions.defaults().setAllowMissing(false).setIncluder(IncludedFileParser())
        // Decoding options switch between parsing the decoded text and parsing the file directly.
        val config = if (obfuscatorCliOptions != null) {
            val content = try {
                ctx.ops.info("Deobfuscating using the standalone tool.")
                ConfigObfuscator.deobfuscateConfiguration(getAndValidateFile(configFile).readText(), obfuscatorCliOptions).content
            } catch(e: DeobfuscationFailedException){
                ctx.ops.warn("Configuration deobfuscation failed. Retrying using deprecated CENM deobfuscation tool.")
                val fileContent = getAndValidateFile(configFile).readText()
                val seed = obfuscatorCliOptions.cliSeed?.toByteArray()
                // Colons are removed before the passphrase is turned into bytes, so "ab:cd"
                // becomes the bytes of "abcd".
                val passphrase = obfuscatorCliOptions.cliPassphrase?.replace(":", "")?.toByteArray()
                oldDeobfuscateConfiguration(fileContent, passphrase, seed).content
            }
            ConfigFactory.parseString(content, parseOptions)
        } else {
            ConfigFactory.parseFile(getAndValidateFile(configFile), parseOptions)
        }
        // Only resolution and typed parsing are inside this try; parse errors raised while
        // building config above are not converted here.
        return try {
            val resolvedConfig = config.resolve()
            // The masked copy is used only for the log output; parsing goes on with the unmasked
            // resolvedConfig.
            val safeConfig = createMaskedConfig(T::class,resolvedConfig, "password")
            ctx.ops.info("Passwords in '${T::class.simpleName}' configuration file are removed from logs.")
            ctx.ops.info(safeConfig.root().render(ConfigRenderOptions.defaults().setOriginComments(false)))
            resolvedConfig.parseAs(T::class, ctx = ctx).let {
                ConfigFile(it.result, it.errors.toMutableSet())
            }
        } catch (e: ConfigException) {
            // Unresolved substitutions get their own error code, and every other ConfigException
            // is reported as a general parse error with its message when present.
            if (e is ConfigException.UnresolvedSubstitution) {
                throw ConfigParsingException("Config substitution error", e, ConfigErrors.SUBSTITUTION_ERROR, e.message?.let { listOf(it) } ?: emptyList())
            }
            throw ConfigParsingException("Error while validating config.", e, ConfigErrors.PARSE_ERROR, e.message?.let { listOf(it) } ?: emptyList())
        }.apply {
            // Missing included files are added as MISSING_IMPORT errors, so a valid file with a
            // missing include still fails deduction.
            parseErrors.addAll((parseOptions.includer as IncludedFileParser).missingFiles.map { ParsingError(it.name, ParsingErrorCause.MISSING_IMPORT) })
        }
    }

    /**
     * Relative paths are taken from the working directory, and absolute paths are kept as they are
     * by resolve.
     */
    private fun prependWithWorkingDir(configFile: Path):Path{
        return configParser.workingDir.resolve(configFile).normalize()
    }
}
