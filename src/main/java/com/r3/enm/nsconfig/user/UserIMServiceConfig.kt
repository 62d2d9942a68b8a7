package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.CustomConfigParser
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.RuntimeIMServiceConfig

/**
 * A workflow of the Identity Manager; its `type` key picks the subclass.
 */
@CustomConfigParser(IdentityManagerServiceConfigParser::class)
abstract class UserIMServiceConfig<out T : RuntimeIMServiceConfig>(
        open val alias: String?,
        open val plugin: UserWorkflowConfig<*>,
        val type: ConfigFileServiceType,
        open val enmListener: UserSocketConfig?,
        rule: ValidationRule
) : RuntimeConfigInstantiable<T>(rule)
