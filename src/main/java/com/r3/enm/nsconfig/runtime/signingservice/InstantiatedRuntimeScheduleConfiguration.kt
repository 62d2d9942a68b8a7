package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.user.signingservice.UserScheduleConfiguration
import java.time.Duration
import java.time.LocalDateTime

/**
 * Instance of the schedule configuration based off the [UserScheduleConfiguration]
 */
class InstantiatedRuntimeScheduleConfiguration(
        override val userConfig: UserScheduleConfiguration,
        interval: AbstractPrimWrapper<Duration>,
        start: AbstractPrimWrapper<LocalDateTime>
) : RuntimeScheduleConfiguration(interval, start)
