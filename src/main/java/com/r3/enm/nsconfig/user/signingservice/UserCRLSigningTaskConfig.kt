/*
 * Holds the user-supplied settings for a CRL signing task and turns them into a
 * RuntimeCRLSigningTaskConfig through instantiate. The constructor passes SigningType.CRL and the
 * shared fields up to UserSigningTaskConfig. instantiate then wraps the scalar values with setTo
 * and converts the service locations, optional schedule and optional plugin using the given
 * ConfigContext. The result keeps a reference back to this user config.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.runtime.PrimWrapper.Companion.setTo
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeCRLSigningTaskConfig
import com.r3.enm.nsconfig.user.UserRemoteENMServiceConfig
import java.net.URL

/**
 * Unlike the CSR task, crlDistributionPoint cannot be null here and updatePeriod has no default,
 * so both must be supplied.
 */
data class UserCRLSigningTaskConfig(
        override val signingKeyAlias: String?,
        override val serviceLocation: List<UserRemoteENMServiceConfig>,
        override val schedule: UserScheduleConfiguration?,
        override val plugin: UserSigningPluginConfig?,
        val crlDistributionPoint: URL,
        val updatePeriod: Long
) : UserSigningTaskConfig<RuntimeCRLSigningTaskConfig>(SigningType.CRL, signingKeyAlias, serviceLocation, schedule, plugin) {
    companion object Defaults {
        /**
         * Returns null, so the fallback in instantiate also yields null and a task without a
         * schedule gets no runtime schedule.
         */
        fun schedule(): UserScheduleConfiguration? = null
    }

    override fun instantiate(context: ConfigContext): RuntimeCRLSigningTaskConfig {
        // Location order is kept and an empty list maps to an empty list; a missing plugin stays
        // null.
        return RuntimeCRLSigningTaskConfig(
                userConfig = this,
                signingKeyAlias = signingKeyAlias.setTo(),
                serviceLocation = serviceLocation.map { it.toRuntimeConfig(context) },
                schedule = schedule?.toRuntimeConfig(context, isDefault = (schedule == Defaults.schedule())) ?: Defaults.schedule()?.toDefaultRuntimeConfig(context),
                crlDistributionPoint = crlDistributionPoint.setTo(),
                updatePeriod = updatePeriod.setTo(),
                plugin = plugin?.toRuntimeConfig(context)
        )
    }
}
