/*
 * Runs a signing task headlessly on a fixed schedule and works out when its next run falls. sign
 * turns connection, timeout, repository and execution failures into printed warnings or errors, so
 * the call returns normally, and rethrows anything else. The schedule's start time and interval
 * drive both signIntervalMillis and nextExecutionTime.
 */
package com.r3.enm.services.signer.process

import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.signer.process.SigningProcessImpl
import com.r3.corda.networkmanage.signer.process.SigningTask
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketNotConnectedException
import com.r3.enm.corewrapper.sockets.exceptions.NetworkServicesSocketTimeoutException
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.nsrepository.exception.RepositoryException

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

class ScheduledSigningProcessImpl<T : SigningTask>(name: String, type: SigningType, subZoneId: Long?, signingTask: T, override val schedule: SigningSchedule) :
        SigningProcessImpl<T>(name, type, subZoneId, signingTask), ScheduledSigningProcess<T> {

    override val scheduled: Boolean = true

    override fun sign(renderer: Renderer) {
        renderer.printLine("Running signing task $name")
        try {
            signingTask.runHeadless(renderer)
        } catch (e: Exception) {
            when (e) {
                is NetworkServicesSocketNotConnectedException -> {
                    renderer.printWarning("client currently disconnected, task:$name, state:suspended")
                }
                is TimeoutException,
                is NetworkServicesSocketTimeoutException -> {
                    renderer.printWarning("time out, will retry")
                }
                is RepositoryException -> {
                    renderer.printWarning(e)
                }
                is ExecutionException -> {
                    renderer.printError("An exception occurred whilst attempting to run signing task $name." +
                            " A possible cause is incorrectly configured SSL settings. Message=${e.message}")
                }
                else -> throw e
            }
        }
    }

    override val signIntervalMillis: Long
        get() {
            return schedule.signInterval.toMillis()
        }

    override fun nextExecutionTime(): LocalDateTime? {
        // Gives the whole seconds elapsed since the start; both times are read at UTC, so only
        // their difference matters.
        val difference = LocalDateTime.now().toEpochSecond(ZoneOffset.UTC) - schedule.startDateTime.toEpochSecond(ZoneOffset.UTC)
        return if (difference > 0) {
            // Example: start 10:00:00, interval 3600 s, now 12:15:00 gives a difference of 8100
            // and a remainder of 900, so the next run is now plus 2700 s, at 13:00:00. An interval
            // under one second has zero seconds, and the remainder then throws
            // ArithmeticException.
            val intervalCycleRemainder = difference % schedule.signInterval.seconds
            LocalDateTime.now().plusSeconds(schedule.signInterval.seconds - intervalCycleRemainder)
        } else {
            // Up to and including the start instant, the next run is the start itself.
            schedule.startDateTime
        }
    }
}
