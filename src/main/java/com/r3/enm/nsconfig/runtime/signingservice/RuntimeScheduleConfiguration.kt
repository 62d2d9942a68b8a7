/*
 * Holds the repeat interval and the first start time of a scheduled signing task, each in a
 * wrapper.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeConfig
import java.time.Duration
import java.time.LocalDateTime

/**
 * start is a LocalDateTime, so it carries no time zone.
 */
abstract class RuntimeScheduleConfiguration(
        val interval: AbstractPrimWrapper<Duration>,
        val start: AbstractPrimWrapper<LocalDateTime>) : RuntimeConfig()
