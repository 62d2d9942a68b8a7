package com.r3.enm.nsconfig

import com.r3.enm.logging.LoggingContext
import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.utilities.NetworkHostAndPort
import java.lang.reflect.InvocationTargetException
import java.net.URL
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.util.Properties
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.KType
import kotlin.reflect.full.allSuperclasses
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.jvmErasure

/**
 * Binds this config to [cls] through the parameters of its primary constructor, or through the
 * [ConfigParser] named by a [CustomConfigParser] on an abstract [cls] (or on one of its supertypes).
 *
 * Every error is collected with its full dotted path, prefixed by [parentPath] when that is not
 * empty: MISSING for an absent key whose parameter has no default and is not nullable, WRONG_TYPE
 * for a value of the wrong kind, UNKNOWN_KEY for a key no parameter takes, BAD_VALUE for a value
 * that does not convert (a bad X.500 name, date, URL...). The result is null when any error was
 * found. A `ConfigException`, such as an unresolved substitution, propagates.
 *
 * A duration is a HOCON duration ("10s") or a number of milliseconds; an Instant or LocalDateTime
 * an ISO-8601 string; a NetworkHostAndPort a "host:port" string; an enum the name of a constant.
 * An explicit `null` counts as an absent key. A parameter of type [LoggingContext] gets [ctx].
 */
fun <T : Any> Config.parseAs(cls: KClass<T>, parentPath: String, ctx: LoggingContext): ParsingResult<T> {
    val binder = ConfigBinder(ctx)
    val result = binder.bind(resolve(), cls, parentPath)
    return ParsingResult(result.takeIf { binder.errors.isEmpty() }, binder.errors)
}

fun <T : Any> Config.parseAs(cls: KClass<T>, ctx: LoggingContext): ParsingResult<T> = parseAs(cls, "", ctx)

inline fun <reified T : Any> Config.parseAs(ctx: LoggingContext): ParsingResult<T> = parseAs(T::class, "", ctx)

inline fun <reified T : Any> parseAs(config: Config, parentPath: String, ctx: LoggingContext): ParsingResult<T> =
        config.parseAs(T::class, parentPath, ctx)

@JvmName("parseConfigAs")
fun <T : Any> parseAs(config: Config, cls: KClass<T>, ctx: LoggingContext): ParsingResult<T> = config.parseAs(cls, "", ctx)

/**
 * Stands for a value that could not be converted; its error has been recorded.
 */
private object Invalid

private class ConfigBinder(private val ctx: LoggingContext) {
    val errors = linkedSetOf<ParsingError>()

    fun <T : Any> bind(config: Config, cls: KClass<T>, path: String): T? {
        customParser(cls)?.let { parser ->
            val parsed = parser.parse(config, path, ctx)
            errors.addAll(parsed.errors)
            @Suppress("UNCHECKED_CAST")
            return parsed.result as T?
        }
        val constructor = cls.primaryConstructor
        if (cls.isAbstract || constructor == null) {
            // No way to build it, e.g. an abstract class without a custom parser.
            errors.add(ParsingError(path.ifEmpty { cls.qualifiedName ?: cls.toString() }, ParsingErrorCause.MALFORMED))
            return null
        }
        val root = config.root()
        val settings = constructor.parameters.filter { it.type.classifier != LoggingContext::class }
        // Keys read by the custom parser of a supertype (e.g. "type") are accepted as well.
        val knownKeys = settings.map { it.name } + discriminatorKeys(cls)
        var failed = false
        root.keys.filter { it !in knownKeys }.forEach {
            errors.add(ParsingError(append(path, it), ParsingErrorCause.UNKNOWN_KEY))
            failed = true
        }

        val arguments = mutableMapOf<KParameter, Any?>()
        constructor.parameters.filter { it.type.classifier == LoggingContext::class }.forEach { arguments[it] = ctx }
        for (parameter in settings) {
            val name = parameter.name!!
            val value = root[name]?.takeIf { it.valueType() != ConfigValueType.NULL }
            when {
                value != null -> {
                    val converted = convert(value, parameter.type, append(path, name))
                    if (converted === Invalid) failed = true else arguments[parameter] = converted
                }
                parameter.isOptional -> Unit
                parameter.type.isMarkedNullable -> arguments[parameter] = null
                else -> {
                    errors.add(ParsingError(append(path, name), ParsingErrorCause.MISSING))
                    failed = true
                }
            }
        }
        if (failed) return null
        return try {
            constructor.callBy(arguments)
        } catch (e: InvocationTargetException) {
            // The constructor refused the values.
            val cause = e.targetException
            if (cause is ConfigException) throw cause
            errors.add(ParsingError(path.ifEmpty { cls.qualifiedName ?: cls.toString() }, ParsingErrorCause.BAD_VALUE))
            null
        }
    }

    private fun convert(value: ConfigValue, type: KType, path: String): Any? {
        if (value.valueType() == ConfigValueType.NULL) {
            return if (type.isMarkedNullable) null else fail(path, ParsingErrorCause.WRONG_TYPE)
        }
        val cls = type.jvmErasure
        return when {
            cls == Any::class -> value.unwrapped()
            cls == String::class -> when (value.valueType()) {
                ConfigValueType.STRING, ConfigValueType.NUMBER, ConfigValueType.BOOLEAN -> value.unwrapped().toString()
                else -> fail(path, ParsingErrorCause.WRONG_TYPE)
            }
            cls == Int::class -> wholeNumber(value)?.takeIf { it in Int.MIN_VALUE..Int.MAX_VALUE }?.toInt() ?: fail(path, ParsingErrorCause.WRONG_TYPE)
            cls == Long::class -> wholeNumber(value) ?: fail(path, ParsingErrorCause.WRONG_TYPE)
            cls == Double::class -> number(value)?.toDouble() ?: fail(path, ParsingErrorCause.WRONG_TYPE)
            cls == Boolean::class -> boolean(value) ?: fail(path, ParsingErrorCause.WRONG_TYPE)
            cls == Duration::class -> if (value.valueType() == ConfigValueType.NUMBER) {
                wholeNumber(value)?.let { Duration.ofMillis(it) } ?: fail(path, ParsingErrorCause.WRONG_TYPE)
            } else {
                fromString(value, path) { ConfigFactory.empty().withValue("d", value).getDuration("d") }
            }
            cls.java.isEnum -> fromString(value, path) { name -> cls.java.enumConstants.first { (it as Enum<*>).name == name } }
            cls == Instant::class -> fromString(value, path) { Instant.parse(it) }
            cls == LocalDateTime::class -> fromString(value, path) { LocalDateTime.parse(it) }
            cls == Path::class -> fromString(value, path) { Paths.get(it) }
            cls == URL::class -> fromString(value, path) { URL(it) }
            cls == NetworkHostAndPort::class -> fromString(value, path) { NetworkHostAndPort.parse(it) }
            cls == CordaX500Name::class -> fromString(value, path) { CordaX500Name.parse(it) }
            cls.isSubclassOf(SecureHash::class) -> fromString(value, path) { SecureHash.parse(it) }
            cls == Config::class -> (value as? ConfigObject)?.toConfig() ?: fail(path, ParsingErrorCause.WRONG_TYPE)
            cls == Properties::class -> (value as? ConfigObject)?.toConfig()?.let { config ->
                Properties().apply { config.entrySet().forEach { setProperty(it.key, it.value.unwrapped().toString()) } }
            } ?: fail(path, ParsingErrorCause.WRONG_TYPE)
            cls == List::class || cls == Set::class || cls == Collection::class -> {
                val list = value as? ConfigList ?: return fail(path, ParsingErrorCause.WRONG_TYPE)
                val elementType = type.arguments.single().type
                val elements = list.mapIndexed { i, element ->
                    if (elementType == null) element.unwrapped() else convert(element, elementType, "$path[$i]")
                }
                when {
                    elements.any { it === Invalid } -> Invalid
                    cls == Set::class -> elements.toSet()
                    else -> elements
                }
            }
            cls == Map::class -> {
                val map = value as? ConfigObject ?: return fail(path, ParsingErrorCause.WRONG_TYPE)
                val valueType = type.arguments[1].type
                val entries = map.mapValues { (key, entry) ->
                    if (valueType == null) entry.unwrapped() else convert(entry, valueType, append(path, key))
                }
                if (entries.values.any { it === Invalid }) Invalid else entries
            }
            value is ConfigObject -> bind(value.toConfig(), cls, path) ?: Invalid
            else -> fail(path, ParsingErrorCause.WRONG_TYPE)
        }
    }

    /**
     * Converts a string value; a value of another kind is a WRONG_TYPE, a conversion failure a
     * BAD_VALUE.
     */
    private inline fun fromString(value: ConfigValue, path: String, parse: (String) -> Any): Any {
        if (value.valueType() != ConfigValueType.STRING) return fail(path, ParsingErrorCause.WRONG_TYPE)
        return try {
            parse(value.unwrapped() as String)
        } catch (e: Exception) {
            if (e is ConfigException && e !is ConfigException.BadValue) throw e
            fail(path, ParsingErrorCause.BAD_VALUE)
        }
    }

    private fun fail(path: String, cause: ParsingErrorCause): Invalid {
        errors.add(ParsingError(path, cause))
        return Invalid
    }

    // HOCON also accepts numbers and booleans written as strings.
    private fun number(value: ConfigValue): Number? = when (value.valueType()) {
        ConfigValueType.NUMBER -> value.unwrapped() as Number
        ConfigValueType.STRING -> (value.unwrapped() as String).trim().let { it.toLongOrNull() ?: it.toDoubleOrNull() }
        else -> null
    }

    private fun wholeNumber(value: ConfigValue): Long? = when (val number = number(value)) {
        is Int, is Long -> number.toLong()
        is Double -> number.toLong().takeIf { it.toDouble() == number }
        else -> null
    }

    private fun boolean(value: ConfigValue): Boolean? = when (value.valueType()) {
        ConfigValueType.BOOLEAN -> value.unwrapped() as Boolean
        ConfigValueType.STRING -> when (value.unwrapped() as String) {
            "true", "yes", "on" -> true
            "false", "no", "off" -> false
            else -> null
        }
        else -> null
    }

    /**
     * The parser named on the class itself, or, for an abstract class, on one of its supertypes.
     * A concrete subclass of an annotated base is bound by its constructor, as its parser does.
     */
    private fun customParser(cls: KClass<*>): ConfigParser<*>? {
        val annotation = cls.findAnnotation<CustomConfigParser>()
                ?: if (cls.isAbstract) cls.allSuperclasses.firstNotNullOfOrNull { it.findAnnotation<CustomConfigParser>() } else null
        return annotation?.parser?.let { it.objectInstance ?: it.createInstance() }
    }

    private fun discriminatorKeys(cls: KClass<*>): List<String> = cls.allSuperclasses
            .filter { it.findAnnotation<CustomConfigParser>() != null }
            .flatMap { base -> base.declaredMemberProperties.map { it.name } }
}
