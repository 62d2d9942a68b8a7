package com.r3.enm.nsconfig

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.legacy.oldDeobfuscateConfiguration
import com.r3.libs.obfuscator.ConfigObfuscator
import com.r3.libs.obfuscator.DeobfuscationFailedException
import com.r3.libs.obfuscator.ObfuscationOptions
import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigRenderOptions
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueFactory
import java.io.File
import java.nio.file.Path
import kotlin.reflect.KClass

private const val MASK = "********"

/**
 * A copy of [config] in which the value of every key named [maskField], at any depth and inside
 * lists, is replaced by a mask, for logging. [cls] names the config class the text is for; it does
 * not change the result.
 */
@Suppress("UNUSED_PARAMETER")
fun createMaskedConfig(cls: KClass<*>, config: Config, maskField: String): Config = mask(config.root(), maskField).toConfig()

fun Config.createMaskedConfig(cls: KClass<*>, maskField: String): Config = createMaskedConfig(cls, this, maskField)

private fun mask(obj: ConfigObject, maskField: String): ConfigObject = obj.entries.fold(obj) { masked, (key, value) ->
    masked.withValue(key, if (key == maskField) ConfigValueFactory.fromAnyRef(MASK) else mask(value, maskField))
}

private fun mask(value: ConfigValue, maskField: String): ConfigValue = when (value) {
    is ConfigObject -> mask(value, maskField)
    is ConfigList -> ConfigValueFactory.fromIterable(value.map { mask(it, maskField) })
    else -> value
}

/**
 * The config file at [path].
 *
 * @throws ConfigParsingException with [ConfigErrors.FILE_DOESNT_EXIST] or [ConfigErrors.FILE_NOT_READABLE].
 */
fun getAndValidateFile(path: Path): File {
    val file = path.toFile()
    if (!file.exists()) {
        throw ConfigParsingException("Config file $path does not exist", null, ConfigErrors.FILE_DOESNT_EXIST, listOf(path))
    }
    if (!file.canRead()) {
        throw ConfigParsingException("Config file $path is not readable", null, ConfigErrors.FILE_NOT_READABLE, listOf(path))
    }
    return file
}

@JvmName("getAndValidateFileAt")
fun Path.getAndValidateFile(): File = getAndValidateFile(this)

/**
 * Reads the config file at this path into a [ConfigFile] of [T], with every parse error and every
 * missing included file (MISSING_IMPORT) in its parseErrors. The config is not validated.
 *
 * With [obfuscationOptions], the text is deobfuscated first by [ConfigObfuscator], and if that
 * fails by the legacy format. Includes are resolved against the file's directory, except in a
 * deobfuscated text, which has no file of its own. The config is logged to ops with the values of
 * [maskField] keys masked.
 *
 * @throws ConfigParsingException when the file is missing or unreadable, on a syntax error, or on
 * an unresolved substitution (SUBSTITUTION_ERROR).
 */
inline fun <reified T : ValidatableConfig> Path.parseFile(
        ctx: LoggingContext,
        obfuscationOptions: ObfuscationOptions? = null,
        maskField: String = "password"
): ConfigFile<T> = parseConfigFile(this, T::class, ctx, obfuscationOptions, maskField)

@PublishedApi
internal fun <T : ValidatableConfig> parseConfigFile(
        path: Path,
        cls: KClass<T>,
        ctx: LoggingContext,
        obfuscationOptions: ObfuscationOptions?,
        maskField: String
): ConfigFile<T> {
    val includer = IncludedFileParser()
    val parseOptions = ConfigParseOptions.defaults().setAllowMissing(false).setIncluder(includer)
    val parsingResult = try {
        val config = if (obfuscationOptions != null) {
            val content = try {
                ctx.ops.info("Deobfuscating using the standalone tool.")
                ConfigObfuscator.deobfuscateConfiguration(getAndValidateFile(path).readText(), obfuscationOptions).content
            } catch (e: DeobfuscationFailedException) {
                ctx.ops.warn("Configuration deobfuscation failed. Retrying using the legacy deobfuscation.")
                oldDeobfuscateConfiguration(getAndValidateFile(path).readText(),
                        obfuscationOptions.cliPassphrase?.replace(":", "")?.toByteArray(),
                        obfuscationOptions.cliSeed?.toByteArray()).content
            }
            ConfigFactory.parseString(content, parseOptions)
        } else {
            ConfigFactory.parseFile(getAndValidateFile(path), parseOptions)
        }.resolve()

        ctx.ops.info("Passwords in '${cls.simpleName}' configuration file are removed from logs.")
        ctx.ops.info(createMaskedConfig(cls, config, maskField).root().render(ConfigRenderOptions.defaults().setOriginComments(false)))

        config.parseAs(cls, ctx)
    } catch (e: ConfigException) {
        throw if (e is ConfigException.UnresolvedSubstitution) {
            ConfigParsingException("Config substitution error", e, ConfigErrors.SUBSTITUTION_ERROR, listOfNotNull(e.message))
        } else {
            ConfigParsingException("Error while parsing config.", e, ConfigErrors.PARSE_ERROR, listOfNotNull(e.message))
        }
    }

    // The includer given to the options is the one that records, as typesafe copies it with a
    // fallback that shares its set of missing files.
    return ConfigFile(parsingResult.result, parsingResult.errors.toMutableSet()).apply {
        parseErrors.addAll(includer.missingFiles.map { ParsingError(it.name, ParsingErrorCause.MISSING_IMPORT) })
    }
}
