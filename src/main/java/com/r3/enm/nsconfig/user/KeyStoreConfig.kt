/*
 * Holds a key store's user-supplied location, password and optional validate flag, and hands its
 * validation rules to RuntimeConfigInstantiable.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.RuntimeConfig

abstract class KeyStoreConfig<out T : RuntimeConfig>(
        open val location: String,
        open val password: String,
        open val validate: Boolean?,
        runtimeValidationRules: Set<ValidationRule>
) : RuntimeConfigInstantiable<T>(runtimeValidationRules = runtimeValidationRules) {

    /**
     * Wraps one rule in a single-element set for the primary constructor.
     */
    constructor(
            location: String,
            password: String,
            validate: Boolean?,
            runtimeValidationRule: ValidationRule
    ): this(location, password, validate, setOf(runtimeValidationRule))
}
