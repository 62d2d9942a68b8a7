/*
 * Holds optional user settings for version-info validation and turns them into a runtime config,
 * pairing each nullable user value with its fallback from Defaults.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.InstantiatedRuntimeVersionInfoValidationConfig
import com.r3.enm.nsconfig.runtime.RuntimeVersionInfoValidationConfig
import com.r3.enm.nsconfig.runtime.SorD

data class UserVersionInfoValidationConfig(
        val newPKIOnly: Boolean? = null,
        val minimumPlatformVersion: Int? = null) : RuntimeConfigInstantiable<RuntimeVersionInfoValidationConfig>() {

    /**
     * These constants share names with the properties, so instantiate must write Defaults.x to
     * reach a fallback rather than the user value.
     */
    companion object Defaults {
        const val newPKIOnly = false
        const val minimumPlatformVersion = -1
    }

    /**
     * Passes this object along with each field paired with its fallback; for example, a null
     * minimumPlatformVersion is paired with -1.
     */
    override fun instantiate(context: ConfigContext): RuntimeVersionInfoValidationConfig = InstantiatedRuntimeVersionInfoValidationConfig(
            this,
            SorD(newPKIOnly, Defaults.newPKIOnly),
            SorD(minimumPlatformVersion, Defaults.minimumPlatformVersion)
    )
}
