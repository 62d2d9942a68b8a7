package com.r3.enm.services.signer

import com.r3.corda.networkmanage.common.cryptoservice.CryptoServiceFactoryImpl
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.corda.networkmanage.common.utils.getObfuscationOptionsIfDefined
import com.r3.corda.networkmanage.signer.process.SigningProcess
import com.r3.corda.networkmanage.signer.process.SigningTask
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
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.legacy.oldDeobfuscateConfiguration
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeCRLSigningTaskConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeCSRSigningTaskConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeNetworkMapSigningTaskConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeNetworkParametersSigningTaskConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningServiceConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningTaskConfig
import com.r3.enm.nsconfig.user.signingservice.UserSigningServiceConfig
import com.r3.enm.services.ENMServiceFactory
import com.r3.enm.services.signer.healthcheck.SignerClientHealthChecker
import com.r3.enm.services.signer.process.CrlSigningTask
import com.r3.enm.services.signer.process.CsrSigningTask
import com.r3.enm.services.signer.process.NetworkMapSigningTask
import com.r3.enm.services.signer.process.NetworkParametersSigningTask
import com.r3.enm.signingpluginapi.ca.CASigningPlugin
import com.r3.enm.signingpluginapi.common.SigningServicePluginTerminalException
import com.r3.enm.signingpluginapi.common.StartablePlugin
import com.r3.enm.signingpluginapi.nonca.NonCASigningPlugin
import com.r3.libs.obfuscator.ConfigObfuscator
import com.r3.libs.obfuscator.DeobfuscationFailedException
import com.r3.libs.obfuscator.ObfuscationOptions
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigRenderOptions
import net.corda.core.utilities.days
import java.nio.file.Path

/**
 * Signing Service factory. It only builds a Signing Service without starting it.
 */
class SigningServiceFactory(private val workingDir: Path,
                            private val ctx: LoggingContext,
                            classLoader: ClassLoader) : ENMServiceFactory<UserSigningServiceConfig, SigningService> {

    /**
     * Created once per factory from the supplied class loader; build uses it to load the plugins
     * named in the runtime config.
     */
    private val pluginLoader = SigningServicePluginLoader(classLoader, ctx)

    /**
     * Turns a file path into a service by parsing it into a ConfigFile and delegating to build,
     * stopping first if any parse, validation or include error was collected.
     */
    override fun buildFromFile(userConfigFile: Path, obfuscationOptions: ObfuscationOptions?): SigningService {
        val options = getObfuscationOptionsIfDefined(obfuscationOptions)
        // The top-level file must exist, but included files go through IncludedFileParser, which
        // records missing ones instead of failing; those are turned into errors after parsing.
        val parseOptions = ConfigParseOptions.defaults().setAllowMissing(false).setIncluder(IncludedFileParser())

        // Falls back to the deprecated deobfuscation tool if the standalone one fails.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val config = if (options != null) {
            val configString = try {
                ctx.ops.info("Deobfuscating using the standalone tool.")
                ConfigObfuscator.deobfuscateConfiguration(
                        getAndValidateFile(userConfigFile).readText(),
                        options
                ).content
            } catch (e: DeobfuscationFailedException) {
                ctx.ops.warn("Configuration deobfuscation failed. Retrying using deprecated CENM deobfuscation tool.")
                // The legacy tool gets the passphrase with every ':' removed before it is turned
                // into bytes, so "ab:cd" is passed as the bytes of "abcd"; a null passphrase or
                // seed stays null.
                oldDeobfuscateConfiguration(
                        getAndValidateFile(userConfigFile).readText(),
                        options.cliPassphrase?.replace(":","")?.toByteArray(),
                        options.cliSeed?.toByteArray()
                ).content
            }
            ConfigFactory.parseString(configString, parseOptions)
        } else {
            ConfigFactory.parseFile(getAndValidateFile(userConfigFile), parseOptions)
        }

        val cfg = try {
            // Substitutions are resolved here, so an unresolved reference surfaces as
            // ConfigException.UnresolvedSubstitution and is reported with SUBSTITUTION_ERROR
            // below.
            val resolvedConfig = config.resolve()
            // The masked copy is used only for logging; the unmasked resolvedConfig is what gets
            // bound to the config class.
            val maskedUserConfig = resolvedConfig.createMaskedConfig(UserSigningServiceConfig::class, "password")
            ctx.ops.info("Passwords in '${UserSigningServiceConfig::class.simpleName}' configuration file are removed from logs.")
            ctx.ops.info(maskedUserConfig.root().render(ConfigRenderOptions.defaults().setOriginComments(false)))
            // Binding errors are collected rather than thrown, and are copied into a mutable set
            // so the missing-include errors can be appended afterwards.
            resolvedConfig.parseAs<UserSigningServiceConfig>(ctx = ctx).let { parseResult ->
                @Suppress("UNCHECKED_CAST")
                ConfigFile(
                        config_ = parseResult.result,
                        parseErrors = parseResult.errors.toMutableSet()
                )
            }
        } catch (e: ConfigException) {
            // Every ConfigException is rethrown as ConfigParsingException, keeping the original as
            // cause and its message, if any, as the single parameter.
            throw when(e) {
                is ConfigException.UnresolvedSubstitution -> ConfigParsingException(
                        message = "Config substitution error",
                        cause = e,
                        code = ConfigErrors.SUBSTITUTION_ERROR,
                        parameters = listOfNotNull(e.message)
                )

                else -> ConfigParsingException(
                        message = "Error while validating config.",
                        cause = e,
                        code = ConfigErrors.PARSE_ERROR,
                        parameters = listOfNotNull(e.message)
                )
            }
        }

        // The cast holds because this includer was installed in parseOptions above. It runs after
        // parsing and resolution, by which time every include has been attempted, and each missing
        // file name becomes a MISSING_IMPORT error.
        cfg.parseErrors.addAll((parseOptions.includer as IncludedFileParser).missingFiles.map { ParsingError(it.name, ParsingErrorCause.MISSING_IMPORT) })
        cfg.exitAndReportOnError(ctx)

        return build(cfg, obfuscationOptions)
    }

    /**
     * Builds the service from an already parsed config: it validates, converts to runtime config,
     * prepares crypto and plugins, then assembles the signing processes.
     */
    @Suppress("ComplexMethod")
    override fun build(userConfig: ConfigFile<UserSigningServiceConfig>, obfuscationOptions: ObfuscationOptions?): SigningService {
        // The same context, rooted at workingDir, is used both for validation and for the runtime
        // conversion.
        val configContext = ConfigContext(workingDir)

        userConfig.validate(configContext)
        // Validation errors are reported before toRuntimeConfig runs, so the conversion only sees
        // a config that passed validate.
        userConfig.exitAndReportOnError(ctx)

        val config = userConfig.config.toRuntimeConfig(configContext)

        // Each HSM jar entry is a function producing a Path, which is converted to a URL for the
        // crypto service factory.
        val hsmJars = config.hsmJars.map { it().toUri().toURL() }
        val sharedLibraryPaths = config.sharedLibraryPaths.map { it() }

        val cryptoServiceFactory = CryptoServiceFactoryImpl.make(hsmJars, sharedLibraryPaths, ctx)
        val signerBuilder = SignerBuilderImpl(config, cryptoServiceFactory, ctx)
        ctx.ops.info { "Loading Signing Service plugins" }
        // The returned map is keyed by (jar path, class name); getNativeSigningTask looks plugins
        // up with exactly that pair.
        val plugins = pluginLoader.loadPlugins(config)

        val signingProcessGroups = config.signers.map { entry ->
            val signingTaskName = entry.key
            val signingTaskConfig = entry.value
            val signingKeyAlias = signingTaskConfig.signingKeyAlias().takeIf { it != null }
            // A signer is built only when the task has a key alias. getValue throws if the alias
            // is not among signingKeys, and one signer is shared by all service locations of this
            // entry.
            val signer: Signer? = signingKeyAlias?.let { signerBuilder.build(config.signingKeys.getValue(it)) }

            // One process per service location, so an entry with two locations gives two processes
            // with the same name and signer but different sub-zone ids.
            signingTaskConfig.serviceLocation.map { serviceLocation ->
                val signingTask = getNativeSigningTask(signingTaskConfig, signer, serviceLocation, plugins)

                SigningProcess.make(
                        signingTaskName,
                        signingTaskConfig.type(),
                        serviceLocation.subZoneId(),
                        signingTask,
                        signingTaskConfig.schedule?.toSchedule()
                )
            }
        }

        // The per-entry lists are merged into a single list, preserving entry order.
        val initialSigningProcesses = signingProcessGroups.flatten()

        return SigningService(
                adminListenerConfig = config.adminListener,
                authServiceConfig = config.authServiceConfig,
                shellConfig = config.shell,
                clientHealthChecker = SignerClientHealthChecker.fromConfig(config, ctx),
                initialSigningProcesses = initialSigningProcesses,
                ctx_ = ctx
        )
    }

    /**
     * Resolves a looked-up plugin to the CA interface. A missing plugin and a plugin of the wrong
     * type are both logged and raised as SigningServicePluginTerminalException, distinguished only
     * by the message.
     */
    @Suppress("ThrowsCount")
    private fun validateAndCastCaPlugin(pluginClass: String, plugin: StartablePlugin?): CASigningPlugin {
        if (plugin == null) {
            ctx.ops.error { "$pluginClass is not a valid CA plugin, it couldn't be found among the loaded plugins." }
            throw SigningServicePluginTerminalException(
                    "$pluginClass is not a valid CA plugin " +
                            "it couldn't be found among the loaded plugins.")
        }

        try {
            // An explicit 'as' cast throws ClassCastException on a type mismatch, which the catch
            // below converts.
            return plugin as CASigningPlugin
        } catch (e: ClassCastException) {
            ctx.ops.error { "$pluginClass is not a valid CA plugin, please make sure that it implements the CASigningPlugin interface" }
            throw SigningServicePluginTerminalException(
                    "$pluginClass is not a valid CA plugin " +
                            "please make sure that it implements the CASigningPlugin interface")
        }
    }

    /**
     * Same checks as the CA variant, but for NonCASigningPlugin, used by the network map and
     * network parameters tasks.
     */
    @Suppress("ThrowsCount")
    private fun validateAndCastNonCaPlugin(pluginClass: String, plugin: StartablePlugin?): NonCASigningPlugin {
        if (plugin == null) {
            ctx.ops.error { "$pluginClass is not a valid non-CA plugin, it couldn't be found among the loaded plugins." }
            throw SigningServicePluginTerminalException(
                    "$pluginClass is not a valid non-CA plugin " +
                            "it couldn't be found among the loaded plugins.")
        }

        try {
            return plugin as NonCASigningPlugin
        } catch (e: ClassCastException) {
            ctx.ops.error { "$pluginClass is not a valid non-CA plugin, please make sure that it implements the NonCASigningPlugin interface" }
            throw SigningServicePluginTerminalException(
                    "$pluginClass is not a valid non-CA plugin " +
                            "please make sure that it implements the NonCASigningPlugin interface")
        }
    }

    @Suppress("ThrowsCount")
    private fun getNativeSigningTask(config: RuntimeSigningTaskConfig,
                                     signer: Signer?,
                                     serviceLocation: RuntimeRemoteENMServiceConfig,
                                     plugins: Map<Pair<Path, String>, StartablePlugin>): SigningTask {
        // Picks the task implementation from the runtime config subtype. Network parameters and
        // network map tasks take non-CA plugins, while CRL and CSR tasks take CA plugins; any
        // other subtype raises IllegalStateException.
        return when (config) {
            is RuntimeNetworkParametersSigningTaskConfig -> {
                val plugin = config.plugin?.let {
                    // Plugins are looked up by jar path and class. An unknown pair gives null, which
                    // the validator turns into a terminal exception.
                    val pluginJar = plugins[it.pluginJar() to it.pluginClass()]
                    validateAndCastNonCaPlugin(it.pluginClass(), pluginJar)
                }
                // Both network map and network parameters tasks log under the "network-map"
                // sub-context, while the CRL and CSR tasks receive ctx itself.
                NetworkParametersSigningTask.make(signer.orPlugin(plugin), plugin, serviceLocation, ctx.subContext("network-map"))
            }
            is RuntimeNetworkMapSigningTaskConfig -> {
                val plugin = config.plugin?.let {
                    val pluginJar = plugins[it.pluginJar() to it.pluginClass()]
                    validateAndCastNonCaPlugin(it.pluginClass(), pluginJar)
                }
                NetworkMapSigningTask.make(signer.orPlugin(plugin), plugin, serviceLocation, ctx.subContext("network-map"))
            }
            is RuntimeCRLSigningTaskConfig -> {
                val plugin = config.plugin?.let {
                    val pluginJar = plugins[it.pluginJar() to it.pluginClass()]
                    validateAndCastCaPlugin(it.pluginClass(), pluginJar)
                }
                // The update period is converted to Long before being handed to the CRL task.
                CrlSigningTask.make(
                        signer.orPlugin(plugin),
                        plugin,
                        serviceLocation,
                        config.updatePeriod().toLong(),
                        config.crlDistributionPoint(),
                        ctx
                )
            }
            is RuntimeCSRSigningTaskConfig -> {
                val plugin = config.plugin?.let {
                    val pluginJar = plugins[it.pluginJar() to it.pluginClass()]
                    validateAndCastCaPlugin(it.pluginClass(), pluginJar)
                }
                // validDays is narrowed to Int and converted to a Duration in days.
                CsrSigningTask.make(
                        signer.orPlugin(plugin),
                        plugin,
                        serviceLocation,
                        config.validDays().toInt().days,
                        config.crlDistributionPoint(),
                        ctx
                )
            }
            else -> throw IllegalStateException("Unknown runtime signing task config type. Must be one of Csr, Crl, Network Map or Network Parameters.")
        }
    }

    /**
     * Decides which of signer and plugin the task receives; a configured plugin always wins. With
     * a plugin present the signer is dropped and null is returned, even if a signing key was
     * configured. With only a signer it is returned. With neither, an IllegalStateException is
     * thrown.
     */
    private fun Signer?.orPlugin(startablePlugin: StartablePlugin?): Signer? {
        return when {
            startablePlugin == null && this != null -> this
            startablePlugin != null -> null
            else -> throw IllegalStateException("Either Plugin or Signer must be present")
        }
    }
}
