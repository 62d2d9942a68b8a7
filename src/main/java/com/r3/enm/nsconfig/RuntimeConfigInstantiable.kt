/*
 * Turns a validated user configuration object into its runtime form, and writes its settings back
 * out as nested key/value text. The flag set by validate() must be true before either
 * toRuntimeConfig or toDefaultRuntimeConfig will call instantiate(), so validate() has to run
 * first. toText() reads the subclass's properties by reflection and sends each to an append
 * overload chosen by its type. Those overloads call toText() again on nested configs and use the
 * traverse helpers for maps and lists taken from a typesafe Config.
 */
package com.r3.enm.nsconfig

import com.r3.enm.logging.ILoggingContextWrapper
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeConfig
import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import java.time.Duration
import java.util.Properties
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.jvmErasure

/**
 * An object that can be instantiated to a [RuntimeConfig].
 */
abstract class RuntimeConfigInstantiable<out T : RuntimeConfig>(userValidationRules: Set<ValidationRule> = linkedSetOf(),
                                                            runtimeValidationRules: Set<ValidationRule> = linkedSetOf()) :
        ValidatableConfig(userValidationRules.toMutableSet(), runtimeValidationRules.toMutableSet()) {

    /**
     * Only validate() sets this, and nothing resets it, so later changes to the object do not
     * block conversion.
     */
    private var isValidated = false

    /**
     * The single rule becomes the user rule set, and the runtime rules stay empty.
     */
    constructor(validationRule: ValidationRule) : this(setOf(validationRule))

    abstract fun instantiate(context: ConfigContext): T

    override fun validate(parentPath: String, context: ConfigContext): Set<ValidationError> {
        val errors = super.validate(parentPath, context)

        // Passing means no errors or a context that ignores validation, but any errors are still
        // returned to the caller.
        if (errors.isEmpty() || context.ignoreValidation) isValidated = true
        return errors
    }

    /**
     * Convert the user configuration object to a runtime configuration object to be used at runtime.
     */
    fun toRuntimeConfig(context: ConfigContext, isDefault: Boolean = false): T {
        // Throws ConfigInstantiationException if validate() has not passed yet.
        checkValidated()
        val config = instantiate(context)
        // Written after instantiate(), so this overrides any value instantiate() itself set. A
        // value equal to the default counts as not explicitly set.
        config.isExplicitlySet = !isDefault
        return config
    }

    /**
     * Convert the user configuration object to a default runtime configuration object to be used at runtime.
     */
    fun toDefaultRuntimeConfig(context: ConfigContext): T {
        // Does the same as toRuntimeConfig(context, true).
        checkValidated()
        val config = instantiate(context)
        config.isExplicitlySet = false
        return config
    }

    private fun checkValidated() {
        if (!isValidated) {
            throw ConfigInstantiationException("${this::class.simpleName} must be validated before " +
                    "RuntimeConfig can be instantiated", null)
        }
    }

    /**
     * Convert the config to text. Does not add comments.
     */
    fun toText(tabs: Int = 0, sb: StringBuilder = StringBuilder()): StringBuilder {
        // Holds the outer property, because the `it` inside each `first { }` lambda shadows the
        // forEach element.
        var property: KProperty1<out Any, Any?>

        // skip validation rules and logging context properties
        this::class.memberProperties.filter {
            // Validation rule sets, the instantiate member and logging context types are left out
            // of the text.
            it.name != "userValidationRules" && it.name != "runtimeValidationRules" && it.name != "instantiate" &&
                    !it.returnType.jvmErasure.isSubclassOf(LoggingContext::class) &&
                    !it.returnType.jvmErasure.isSubclassOf(ILoggingContextWrapper::class)
        }.forEach {
            property = it
            // The branches are checked in order, and the first match wins, so a Collection-typed
            // property never reaches the Map or nested-config branches.
            when {
                it.returnType.jvmErasure.isSubclassOf(Collection::class) -> {
                    // The property is looked up again by name and cast to KProperty1<Any, …> so
                    // that get(this) type-checks.
                    val cp = this::class.memberProperties.first { it.name == property.name } as KProperty1<Any, Any?>
                    append(sb, property.name, cp.get(this) as Collection<*>, tabs) //cast to the correct generic type
                }
                it.returnType.jvmErasure.isSubclassOf(Map::class) -> {
                    val cp = this::class.memberProperties.first { it.name == property.name } as KProperty1<Any, Map<*, *>?>
                    // A null map writes nothing.
                    if (cp.get(this) != null) {
                        val cp = this::class.memberProperties.first { it.name == property.name } as KProperty1<Any, Any?>
                        append(sb, property.name, cp.get(this) as Map<*, *>, tabs)
                    }
                }
                it.returnType.jvmErasure.isSubclassOf(RuntimeConfigInstantiable::class) -> {
                    val cp = this::class.memberProperties.first { it.name == property.name} as KProperty1<Any, RuntimeConfigInstantiable<*>?>
                    val conf = cp.get(this)
                    if (conf != null) {
                        // A null nested config writes nothing.
                        append(sb, property.name, conf, tabs)
                    }
                }
                else -> {
                    val cp = this::class.memberProperties.first { it.name == property.name} as KProperty1<Any, Any?>
                    val setting = cp.get(this)
                    append(sb, property.name, setting, tabs)
                }
            }
        }
        return sb
    }

    private fun append(sb: StringBuilder, key: String, config: RuntimeConfigInstantiable<*>, tabs: Int): StringBuilder {
        // The nested body goes into a new builder one level deeper, so the braces are written only
        // if that body has visible content.
        val configBody = config.toText(tabs+1)
        if (configBody.isNotBlank()) {
            sb.append(indentBy(tabs) + "$key = {\n")
            sb.append(configBody)
            sb.append(indentBy(tabs) + "}\n")
        }
        return sb
    }

    /**
     * Each map entry is written one level deeper, with its key passed through inDoubleQuotes, and
     * entries with null values are skipped.
     */
    private fun append(sb: StringBuilder, key: String, map: Map<*, *>, tabs: Int): StringBuilder {
        sb.append(indentBy(tabs) + "$key = {\n")
        map.entries.forEach {
            when (it.value) {
                //handle RuntimeConfigInstantiable config objects
                is RuntimeConfigInstantiable<*> -> {
                    append(sb, "${it.key}".inDoubleQuotes(), it.value as RuntimeConfigInstantiable<*>, tabs+1)
                }
                //handle values of different types
                else -> {
                    if (it.value != null) append(sb, it.key.inDoubleQuotes(), it.value, tabs+1)
                }
            }
        }
        sb.append(indentBy(tabs) + "}\n")
        return sb
    }

    /**
     * Writes one element per line with no commas, unlike traverseAndFormatCollection.
     */
    private fun append(sb: StringBuilder, key: String, collection: Collection<*>, tabs: Int) : StringBuilder {
        sb.append(indentBy(tabs) + "$key = [\n")
        collection.forEach {
            when (it) {
                //handle RuntimeConfigInstantiable config objects
                is RuntimeConfigInstantiable<*> -> {
                    // A nested config element is wrapped in braces around its own toText output.
                    sb.append("{${it.toText(tabs+1)}\n}\n")
                }
                //handle values of different types
                else -> {
                    sb.append(indentBy(tabs+1) + "${it.inDoubleQuotes()}\n")
                }
            }
        }
        sb.append(indentBy(tabs) + "]\n")
        return sb
    }

    /**
     * Writes lists that come from an unwrapped Config, where nested values are plain maps and
     * lists.
     */
    private fun traverseAndFormatCollection(sb: StringBuilder, indent: Int, collection: Collection<*>) {
        collection.forEachIndexed { index, element ->
            when (element) {
                is Map<*,*> -> {
                    sb.append(indentBy(indent) + "{\n")
                    traverseAndFormatMap(sb, indent + 1, element)
                    sb.append(indentBy(indent) + "}")
                } //append map
                is Collection<*> -> {
                    sb.append(indentBy(indent) + "[\n")
                    traverseAndFormatCollection(sb, indent + 1, element)
                    sb.append(indentBy(indent) + "]")
                }
                else -> {
                    sb.append(indentBy(indent) + "${element.inDoubleQuotes()}")
                }
            }
            // Commas go only between elements: a three-element list gets ",\n" after indexes 0 and
            // 1 and "\n" after index 2.
            if (index != collection.size-1) sb.append(",\n") else sb.append("\n")
        }
    }

    /**
     * Here map keys are written unquoted, while scalar values are quoted.
     */
    private fun traverseAndFormatMap(sb: StringBuilder, indent: Int, map: Map<*, *>) {
        map.entries.forEach {
            if (it.value is Map<*, *>) {
                sb.append(indentBy(indent) + "${it.key} = {\n")
                val value = it.value as Map<*, *>
                traverseAndFormatMap(sb, indent + 1, value)
                sb.append(indentBy(indent) + "}\n")
            } else if (it.value is Collection<*>) {
                sb.append(indentBy(indent) + "${it.key} = [\n")
                val value = it.value as Collection<*>
                traverseAndFormatCollection(sb, indent + 1, value)
                sb.append(indentBy(indent) + "]\n")
            } else {
                sb.append(indentBy(indent) + "${it.key} = ${it.value.inDoubleQuotes()}\n")
            }
        }
    }

    /**
     * This is the fallback for scalars and library types, and a null setting writes nothing.
     */
    private fun append(sb: StringBuilder, key: String, setting: Any?, tabs: Int): StringBuilder {
        if (setting != null) {
            if (setting is Config) {
                // A Config equal to ConfigFactory.empty() writes nothing.
                if (setting != ConfigFactory.empty()) {
                    sb.append(indentBy(tabs) + "$key = {\n")
                    // unwrapped() turns the config tree into plain Java maps and lists for
                    // traversal.
                    traverseAndFormatMap(sb, tabs + 1, setting.root().unwrapped())
                    sb.append(indentBy(tabs) + "}\n")
                }
            } else if (setting is Properties) {
                //nested property list
                if (setting.isNotEmpty()) {
                    sb.append(indentBy(tabs) + "$key = {\n")
                    setting.entries.forEach {
                        sb.append(indentBy(tabs + 1) + "${it.key} = ${it.value.inDoubleQuotes()}\n")
                    }
                    sb.append(indentBy(tabs) + "}\n")
                }
            } else if (setting is KClass<*>) {
                // A class is written as its quoted qualified name.
                sb.append(indentBy(tabs) + "$key = ${setting.qualifiedName.inDoubleQuotes()}\n")
            } else if (setting is Duration) {
                // A Duration is written unquoted in milliseconds, so 90 seconds becomes 90000.
                val ms = setting.toMillis()
                sb.append(indentBy(tabs) + "$key = $ms\n")
            } else {
                sb.append(indentBy(tabs) + "$key = ${setting.inDoubleQuotes()}\n")
            }
        }
        return sb
    }

    /**
     * One tab per level, so indentBy(2) gives two tabs.
     */
    private fun indentBy(indent: Int = 0) = "\t".repeat(indent)
}
