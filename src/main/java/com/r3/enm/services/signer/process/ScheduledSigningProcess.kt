package com.r3.enm.services.signer.process

import com.r3.corda.networkmanage.signer.process.SigningProcess
import com.r3.corda.networkmanage.signer.process.SigningTask

import java.time.LocalDateTime

interface ScheduledSigningProcess<T : SigningTask> : SigningProcess<T>{

    /**
     * Milliseconds between scheduled runs, taken from the schedule's interval.
     */
    val signIntervalMillis: Long

    /**
     * Get the next time this
     *  process will be executed from when the
     * method was called.
     */
    fun nextExecutionTime(): LocalDateTime?

    val schedule: SigningSchedule
}
