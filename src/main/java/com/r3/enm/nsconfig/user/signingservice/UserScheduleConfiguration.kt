/*
 * Holds a user-given repeat interval and optional start time, and builds the runtime schedule from
 * them.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.SorD
import com.r3.enm.nsconfig.runtime.signingservice.InstantiatedRuntimeScheduleConfiguration
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeScheduleConfiguration

import java.time.Duration
import java.time.LocalDateTime

data class UserScheduleConfiguration(
        val interval: Duration,
        val start : LocalDateTime? = null
) : RuntimeConfigInstantiable<RuntimeScheduleConfiguration>() {
    /**
     * The start default is null, matching the constructor's default for start.
     */
    companion object Defaults{
        val start = null
    }

    /**
     * The interval is wrapped as an explicitly set value, while start goes to SorD paired with its
     * null default.
     */
    override fun instantiate(context: ConfigContext): RuntimeScheduleConfiguration = InstantiatedRuntimeScheduleConfiguration(userConfig = this,
            interval = PrimWrapper.setTo(interval),
            start = SorD(start,Defaults.start)
    )
}
