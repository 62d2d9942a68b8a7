/*
 * Base for user service configs, passing both the user-level and runtime-level validation rule
 * sets unchanged to RuntimeConfigInstantiable.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.RuntimeConfig

abstract class UserServiceConfig<out T : RuntimeConfig>(
    userValidationRules: Set<ValidationRule>,
    runtimeValidationRules: Set<ValidationRule>
) : RuntimeConfigInstantiable<T>(
    userValidationRules,
    runtimeValidationRules
)
