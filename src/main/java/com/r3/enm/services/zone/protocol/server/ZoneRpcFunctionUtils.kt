/*
 * Turns HOCON text into typed configuration objects using the Typesafe Config library. It parses
 * with missing includes allowed, resolves substitutions, logs a copy with password values masked,
 * then binds with parseAs. parseConfigString returns the bound object unvalidated and reports
 * failures as ConfigParsingException. The inline reified path through parseAndValidateConfig goes
 * further: it rejects any binding errors, runs validate with runtime validation ignored, and
 * reports the failures it raises as RPCContentException for the admin RPC layer.
 */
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
import com.r3.enm.nsconfig.buildErrorMessage
import com.r3.enm.nsconfig.createMaskedConfig
import com.r3.enm.nsconfig.parseAs
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigRenderOptions
import kotlin.reflect.KClass

/**
 * Holds no state; every function works only on its arguments.
 */
object ZoneRpcFunctionUtils {

    /** Parses [configString] as [T] and validates it, without the runtime rules; see [parseAndValidateConfig]. */
    inline fun <reified T: RuntimeConfigInstantiable<*>> parseConfig(configName: String, configString: String, ctx: LoggingContext): T =
        parseAndValidateConfig(configName, configString, ctx)

    /**
     * Gives the same result as parseConfig, to which it only delegates.
     */
    inline fun <reified T: RuntimeConfigInstantiable<*>> parse(configName: String, configString: String, ctx: LoggingContext): T =
        parseConfig(configName, configString, ctx)

    /**
     * Parses [configString] as [kClass], logging it with the values of [passwordProperty] masked. It
     * is not validated.
     *
     * @throws ConfigParsingException on a syntax or substitution error, or when it does not bind to
     * [kClass].
     */
    fun parseConfigString(configString: String, kClass: KClass<out ValidatableConfig>, ctx: LoggingContext, configName: String,
                          passwordProperty: String = "password"): Any {
        val parsed = try {
            // resolve throws a ConfigException when a substitution cannot be filled, and the catch
            // below turns that into a PARSE_ERROR.
            val config = ConfigFactory.parseString(configString, ConfigParseOptions.defaults().setAllowMissing(true)).resolve()
            ctx.ops.info("Passwords in '$configName' are removed from logs.")
            // The masked copy is rendered without origin comments, so the log holds only keys and
            // values.
            ctx.ops.info(createMaskedConfig(kClass, config, passwordProperty).root().render(ConfigRenderOptions.defaults().setOriginComments(false)))
            config.parseAs(kClass, ctx = ctx)
        } catch (e: ConfigException) {
            throw ConfigParsingException("Error while parsing config.", e, ConfigErrors.PARSE_ERROR, listOfNotNull(e.message))
        }
        // Only a null result counts as failure here. The collected errors become both the
        // exception message and its error list.
        return parsed.result ?: throw ConfigParsingException(parsed.errors.buildErrorMessage(), null, ConfigErrors.PARSE_ERROR, parsed.errors.toList())
    }

    @PublishedApi internal inline fun <reified T: RuntimeConfigInstantiable<*>> parseAndValidateConfig(configName: String, configString: String, ctx: LoggingContext): T {
        try {
            // typesafe config errors are turned into ConfigParsingException
            val configFile = try {
                // parse allowing missing resources, then resolve substitutions
                val config =
                    ConfigFactory.parseString(configString, ConfigParseOptions.defaults().setAllowMissing(true))
                        .resolve()

                val configMaskedForLogging =
                    createMaskedConfig(T::class, config, "password")
                // The log line names the class, not configName.
                ctx.ops.info("Passwords in '${T::class.simpleName}' configuration file are removed from logs.")
                ctx.ops.info(configMaskedForLogging.root().render(ConfigRenderOptions.defaults().setOriginComments(false)))

                // parseAs collects schema errors instead of throwing. Only typesafe
                // ConfigExceptions raised in this try (parse, resolve, parseAs) are converted below.
                val parsedConfig = config.parseAs(T::class, ctx = ctx)
                // Binding errors are carried in the ConfigFile rather than thrown, and are checked
                // after this try.
                ConfigFile<T>(parsedConfig.result, parsedConfig.errors.toMutableSet())

            } catch (e: com.typesafe.config.ConfigException) {
                // An unresolved substitution is tagged SUBSTITUTION_ERROR, and every other
                // ConfigException is tagged PARSE_ERROR. A null exception message gives an empty
                // error list.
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

            // Any binding error stops processing here, before validate is reached.
            if (configFile.parseErrors.isNotEmpty()) {
                throw RPCContentException(
                    "${configName} failed parsing with following errors: ${configFile.parseErrors}",
                    AdminRpcErrors.ZONE_SERVICE_CONFIG_PARSING_FAILED
                )
            }

            // Validation runs with the ignore-runtime-validation flag set, so rules that honour
            // that flag are skipped.
            val validationErrors = configFile.config.validate(
                context = ConfigContext(ignoreRuntimeValidation = IgnoreRuntimeValidation(true))
            )

            if (validationErrors.isNotEmpty()) {
                throw RPCContentException(
                    "${configName} failed validation with following errors: ${validationErrors}",
                    AdminRpcErrors.ZONE_SERVICE_CONFIG_VALIDATION_FAILED
                )
            }

            return configFile.config
        } catch (e: ConfigParsingException) {
            // A ConfigParsingException thrown from the inner catch is rewrapped here, with
            // configName in front of its message and the parsing-failed code. Parse and
            // substitution errors thus reach callers as RPCContentException, like the checks
            // above.
            throw RPCContentException(
                "${configName} failed parsing: ${e.message}",
                AdminRpcErrors.ZONE_SERVICE_CONFIG_PARSING_FAILED
            )
        }
    }
}
