package com.r3.corda.networkmanage.signer.process

import com.r3.corda.networkmanage.common.Renderer
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.services.signer.process.ManualSigningProcessImpl
import com.r3.enm.services.signer.process.ScheduledSigningProcessImpl
import com.r3.enm.services.signer.process.SigningSchedule

/**
 * A named signing task of one type, for one subzone or all, run on a schedule or on demand.
 */
interface SigningProcess<out T : SigningTask> {
    val name: String
    val type: SigningType
    val subZoneId: Long?
    val scheduled: Boolean
    val signingTask: T

    /** Runs the task headless. */
    fun sign(renderer: Renderer)

    /** Runs the task with the operator. */
    fun interactiveSign(renderer: Renderer) = signingTask.run(renderer)

    companion object {
        /** A process run on [schedule], or on demand only when there is none. */
        fun <T : SigningTask> make(name: String, type: SigningType, subZoneId: Long?, task: T, schedule: SigningSchedule?): SigningProcess<T> =
                if (schedule != null) ScheduledSigningProcessImpl(name, type, subZoneId, task, schedule)
                else ManualSigningProcessImpl(name, type, subZoneId, task)
    }
}
