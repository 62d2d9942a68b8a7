/*
 * Declares the common fields of a user signing task: its signing type, optional key alias, service
 * locations, optional schedule and plugin. Any validation rules are handed to the
 * runtime-instantiable base.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.CustomConfigParser
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.RuntimeConfig
import com.r3.enm.nsconfig.user.UserRemoteENMServiceConfig

/**
 * Reading of this type is tied to SigningTaskConfigParser; the out variance on T lets a task for a
 * specific runtime config stand where a broader RuntimeConfig one is expected.
 */
@CustomConfigParser(parser = SigningTaskConfigParser::class)
abstract class UserSigningTaskConfig<out T : RuntimeConfig> constructor(
    open val type: SigningType,
    open val signingKeyAlias: String? = null,
    open val serviceLocation: List<UserRemoteENMServiceConfig>,
    open val schedule: UserScheduleConfiguration?,
    open val plugin: UserSigningPluginConfig?,
    validationRules: Set<ValidationRule> = mutableSetOf()
) : RuntimeConfigInstantiable<T>(validationRules)
