/*
 * Holds the user-supplied settings for a CSR signing task, tagged SigningType.CSR, and builds a
 * RuntimeCSRSigningTaskConfig from them in instantiate. Most fields are handled as in the CRL
 * task. The difference is crlDistributionPoint, which is optional and is merged with its default
 * through SorD instead of being wrapped by setTo.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.runtime.PrimWrapper.Companion.setTo
import com.r3.enm.nsconfig.runtime.SorD
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeCSRSigningTaskConfig
import com.r3.enm.nsconfig.user.UserRemoteENMServiceConfig
import java.net.URL

/**
 * signingKeyAlias defaults to null, so it may be left out when constructing; validDays is
 * required.
 */
data class UserCSRSigningTaskConfig(
        override val signingKeyAlias: String? = null,
        override val serviceLocation: List<UserRemoteENMServiceConfig>,
        override val schedule: UserScheduleConfiguration?,
        override val plugin: UserSigningPluginConfig?,
        val crlDistributionPoint: URL?,
        val validDays: Int
) : UserSigningTaskConfig<RuntimeCSRSigningTaskConfig>(SigningType.CSR, signingKeyAlias, serviceLocation, schedule, plugin) {
    companion object Defaults {
        fun schedule(): UserScheduleConfiguration? = null
        /**
         * Null is the only default value, so an absent distribution point stays absent after the
         * SorD merge.
         */
        val crlDistributionPoint = null
    }

    override fun instantiate(context: ConfigContext): RuntimeCSRSigningTaskConfig {
        // With schedule null, Defaults.schedule() is also null, so the schedule field becomes
        // null.
        return RuntimeCSRSigningTaskConfig(
                userConfig = this,
                signingKeyAlias = signingKeyAlias.setTo(),
                serviceLocation = serviceLocation.map { it.toRuntimeConfig(context) },
                schedule = schedule?.toRuntimeConfig(context, isDefault = (schedule == Defaults.schedule())) ?: Defaults.schedule()?.toDefaultRuntimeConfig(context),
                crlDistributionPoint = crlDistributionPoint SorD Defaults.crlDistributionPoint,
                validDays = validDays.setTo(),
                plugin = plugin?.toRuntimeConfig(context)
        )
    }
}
