package com.r3.enm.nsconfig

import com.r3.enm.logging.ENMLoggable
import net.corda.core.internal.declaredField
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties

/**
 * Ensures configuration objects can be validated using [ValidationRule]s. Custom validation considers
 * all members of the object extending this class in order to validate its properties.
 */
abstract class ValidatableConfig(
        /**
         * The validation rules for this instance defined by the user though the configuration DSL.
         */
        var userValidationRules: MutableSet<ValidationRule> = mutableSetOf(),
        /**
         * The validation rules for this instance defined by the framework.
         */
        var runtimeValidationRules: MutableSet<ValidationRule> = mutableSetOf())
{
    /**
     * Validates this configuration by applying all validation rules to every property.
     *
     * @param parentPath The path of the parent element or an empty string if there is none.
     * @param context The context from which to read configuration properties.
     * @return A set containing all user defined and framework defined validation errors.
     */
    open fun validate(
            parentPath: String = "",
            context: ConfigContext
    ): Set<ValidationError> {

        // With ignoreValidation set, this object's rules are skipped, but nested configs are still
        // visited with the same context.
        val errors = if (!context.ignoreValidation) applyValidationRules(parentPath, context) else mutableSetOf()

        (this::class.memberProperties).filter { property -> ENMLoggable::class.memberProperties.none { it.name == property.name } }
                .forEach { property ->
                    when (val receiver = declaredField<Any?>(property.name).value) {
                        is Map<*, *> -> validate(receiver, errors, parentPath, property, context)
                        is List<*> -> validate(receiver, errors, parentPath, property, context)
                        is Set<*> -> validate(receiver, errors, parentPath, property, context)
                        is ValidatableConfig -> validate(property, errors, parentPath, context)
                        // Other property values are not validated
                    }
                }

        // The result holds this object's errors plus those of every nested config reached through
        // maps, lists, sets and properties.
        return errors
    }

    private fun applyValidationRules(parentPath: String, validationContext: ConfigContext): MutableSet<ValidationError> {
        val errors = mutableSetOf<ValidationError>()
        // Each message is prefixed with the rule key before the parent path is added, e.g. key
        // "port" and message "must be positive" give "port must be positive".
        userValidationRules.forEach { rule ->
            errors.addAll(rule.errorMsg(validationContext)
                    .map { "${rule.key} $it" }
                    .map { append(parentPath, it) }
                    .map { it.toValidationError() })
        }

        // User rules always run; when runtime rules are ignored, only those whose key is listed in
        // the exceptions still run.
        val filteredRuntimeRules = if (validationContext.ignoreRuntimeValidation.ignore) {
            runtimeValidationRules.filter { it.key in validationContext.ignoreRuntimeValidation.exceptions }
        } else {
            runtimeValidationRules
        }

        filteredRuntimeRules.forEach { rule ->
            errors.addAll(rule.errorMsg(validationContext)
                    .map { "${rule.key} $it" }
                    .map { append(parentPath, it) }
                    .map { it.toValidationError() }
            )
        }
        return errors
    }

    private fun validate(receiver: Map<*, *>, errors: MutableSet<ValidationError>, parentPath: String, property: KProperty1<out ValidatableConfig, *>, validationContext: ConfigContext) {
        if (receiver.isEmpty()) return
        // Only ValidatableConfig values are checked, and the map key is quoted in the path, e.g.
        // property "nodes" with key "a" gives nodes."a".
        receiver.filter { it.value != null && it.value is ValidatableConfig }
                .forEach { errors.addAll((it.value as ValidatableConfig).validate(append(parentPath, "${property.name}.\"${it.key}\""), validationContext)) }
    }

    private fun validate(receiver: Collection<*>, errors: MutableSet<ValidationError>, parentPath: String, property: KProperty1<out ValidatableConfig, *>, validationContext: ConfigContext) {
        if (receiver.isEmpty()) return
        // Elements get no index, so every element reports under the same property-name path.
        receiver.filterIsInstance<ValidatableConfig>().forEach { errors.addAll(it.validate(append(parentPath, property.name), validationContext)) }
    }

    private fun validate(property: KProperty1<out ValidatableConfig, *>, errors: MutableSet<ValidationError>, parentPath: String, validationContext: ConfigContext) {
        // A RuntimeConfigInstantiable value must also be a ValidatableConfig, else the cast throws
        // ClassCastException.
        when (val receiver = getValueOf<Any?>(property)) {
            is RuntimeConfigInstantiable<*> -> receiver as ValidatableConfig
            is ValidatableConfig -> receiver
            else -> null
        }?.let {
            errors.addAll(it.validate(append(parentPath, property.name), validationContext))
        }
    }

    private fun String.toValidationError() = ValidationError(this)

    private fun <T> getValueOf(property: KProperty1<out ValidatableConfig, *>): T {
        return declaredField<T>(property.name).value
    }
}
