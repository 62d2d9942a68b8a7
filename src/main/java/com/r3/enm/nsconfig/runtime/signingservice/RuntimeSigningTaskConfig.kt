/*
 * Shared base for signing-task settings. It holds the signing type, an optional key alias, the
 * service locations, and an optional schedule and plugin.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeConfig
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.user.signingservice.SigningType

/**
 * Every property is open, so subclasses may override them. Because type is declared with out
 * SigningType, a wrapper of a more specific type is accepted.
 */
abstract class RuntimeSigningTaskConfig(
        open val type: AbstractPrimWrapper<out SigningType>,
        open val signingKeyAlias: AbstractPrimWrapper<String?>,

        open val serviceLocation: List<RuntimeRemoteENMServiceConfig>,
        open val schedule: RuntimeScheduleConfiguration?,
        open val plugin: RuntimeSigningPluginConfig?) : RuntimeConfig()
