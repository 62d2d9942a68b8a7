package com.r3.enm.services.zone.protocol.server

import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.ConfigErrors
import com.r3.enm.nsconfig.ConfigFile
import com.r3.enm.nsconfig.ConfigParsingException
import com.r3.enm.nsconfig.IgnoreRuntimeValidation
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ValidatableConfig
import com.r3.enm.nsconfig.createMaskedConfig
import com.r3.enm.nsconfig.parseAs
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigRenderOptions

object ZoneRpcFunctionUtils {

    /**
     * Any failure caught here reaches the caller as an RPCContentException carrying a parsing or
     * validation error code.
     */
    private inline fun <reified T: RuntimeConfigInstantiable<*>> parseAndValidateConfig(configName: String, configString: String, ctx: LoggingContext): T {
        try {
            // parse allowing missing resources, then resolve substitutions
            val config =
                ConfigFactory.parseString(configString, ConfigParseOptions.defaults().setAllowMissing(true))
                    .resolve()

            // The masked copy is used only for logging. The unmasked config is what gets parsed
            // below.
            val configMaskedForLogging =
                createMaskedConfig(ValidatableConfig::class, config, "password")
            ctx.ops.info("Passwords in '${ValidatableConfig::class.simpleName}' configuration file are removed from logs.")
            ctx.ops.info(configMaskedForLogging.root().render(ConfigRenderOptions.defaults().setOriginComments(false)))

            // typesafe config errors are turned into ConfigParsingException
            val configFile = try {
                // parseAs collects schema errors instead of throwing. Only typesafe
                // ConfigExceptions raised here are converted below.
                val parsedConfig = config.parseAs(ValidatableConfig::class, ctx = ctx)
                ConfigFile<ValidatableConfig>(parsedConfig.result, parsedConfig.errors.toMutableSet())

            } catch (e: com.typesafe.config.ConfigException) {
                when (e) {
                    is ConfigException.UnresolvedSubstitution -> {
                        throw ConfigParsingException(
                            "Config substitution error",
                            e,
                            ConfigErrors.SUBSTITUTION_ERROR,
                            e.message?.let { listOf(it) } ?: listOf())
                    }
                    else -> throw ConfigParsingException(
                        "Error while validating config.",
                        e,
                        ConfigErrors.PARSE_ERROR,
                        e.message?.let { listOf(it) } ?: listOf())


                }
            }

            // Parse errors are reported before validation, so validation only runs on a config
            // that parsed cleanly.
            if (configFile.parseErrors.isNotEmpty()) {
                throw RPCContentException(
                    "${configName} failed parsing with following errors: ${configFile.parseErrors}",
                    AdminRpcErrors.ZONE_SERVICE_CONFIG_PARSING_FAILED
                )
            }

            // Runtime validation is switched off, so checks that depend on the running environment
            // are not applied here.
            val validationErrors = configFile.config.validate(
                ctx = ConfigContext(ignoreRuntimeValidation = IgnoreRuntimeValidation(true))
            )

            if (validationErrors.isNotEmpty()) {
                throw RPCContentException(
                    "${configName} failed validation with following errors: ${validationErrors}",
                    AdminRpcErrors.ZONE_SERVICE_CONFIG_VALIDATION_FAILED
                )
            }

            return configFile.config as T
        } catch (e: ConfigParsingException) {
            // Only the message of the ConfigParsingException is kept; its error code and cause are
            // not passed on.
            throw RPCContentException(
                "${configName} failed parsing: ${e.message}",
                AdminRpcErrors.ZONE_SERVICE_CONFIG_PARSING_FAILED
            )
        }
    }
}
