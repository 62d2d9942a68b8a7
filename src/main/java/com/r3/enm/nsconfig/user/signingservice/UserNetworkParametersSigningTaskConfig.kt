/*
 * Models the user-given network parameters signing task, fixing its signing type to
 * NETWORK_PARAMETERS in the base class, and builds the matching runtime config from it with one
 * shared context.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeNetworkParametersSigningTaskConfig
import com.r3.enm.nsconfig.user.UserRemoteENMServiceConfig

/**
 * User facing type for the network parameters signing task configuration.
 */
data class UserNetworkParametersSigningTaskConfig(
        override val signingKeyAlias: String?,
        override val serviceLocation : List<UserRemoteENMServiceConfig>,
        override val schedule : UserScheduleConfiguration?,
        override val plugin : UserSigningPluginConfig?
) : UserSigningTaskConfig<RuntimeNetworkParametersSigningTaskConfig>(SigningType.NETWORK_PARAMETERS, signingKeyAlias, serviceLocation, schedule, plugin) {

    /**
     * Default values for optional fields; the schedule default is null.
     */
    companion object Defaults {
        fun schedule() : UserScheduleConfiguration? = null
    }

    /**
     * Wraps the alias as an explicitly set value and converts service locations in list order.
     * Since Defaults.schedule() is null, a missing schedule or plugin gives null, and the flag
     * passed to the schedule's toRuntimeConfig is always false.
     */
    override fun instantiate(context: ConfigContext) =
            RuntimeNetworkParametersSigningTaskConfig(
                    userConfig = this,
                    signingKeyAlias = PrimWrapper.setTo(signingKeyAlias),
                    serviceLocation = serviceLocation.map { it.toRuntimeConfig(context) },
                    schedule = schedule?.toRuntimeConfig(context, schedule == Defaults.schedule()) ?: Defaults.schedule()?.toDefaultRuntimeConfig(context),
                    plugin = plugin?.toRuntimeConfig(context)
            )
}
