/*
 * Configures the task that signs the network map, fixing the signing type to NETWORK_MAP and
 * passing the remaining settings to the base task class. instantiate converts each service
 * location and the optional plugin to runtime form.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeNetworkMapSigningTaskConfig
import com.r3.enm.nsconfig.user.UserRemoteENMServiceConfig

data class UserNetworkMapSigningTaskConfig(
    override val signingKeyAlias: String?,
    override val serviceLocation: List<UserRemoteENMServiceConfig>,
    override val schedule: UserScheduleConfiguration?,
    override val plugin: UserSigningPluginConfig?
) : UserSigningTaskConfig<RuntimeNetworkMapSigningTaskConfig>(
    SigningType.NETWORK_MAP,
    signingKeyAlias,
    serviceLocation,
    schedule,
    plugin
) {
    override fun instantiate(context: ConfigContext) = RuntimeNetworkMapSigningTaskConfig(
        this,
        PrimWrapper.setTo(signingKeyAlias),
        serviceLocation.map { it.toRuntimeConfig(context) },
        schedule?.toRuntimeConfig(context, schedule == Defaults.schedule()) ?: Defaults.schedule()?.toDefaultRuntimeConfig(context),
        plugin?.toRuntimeConfig(context)
    )

    companion object Defaults {
        // Null means this task has no default schedule.
        fun schedule(): UserScheduleConfiguration? = null
    }
}
