/*
 * Runs a task on a private single-thread executor, waiting at most timeoutMillis for each attempt,
 * and retries after an exponentially growing pause when an attempt times out. run drives the loop,
 * taskFinished submits one attempt and cancels it if it is still running, and cancel stops the
 * executor and any running attempt. The future field is shared between run and cancel so that
 * either can interrupt the current attempt. With a null maxRetries the loop retries until an
 * attempt completes, is cancelled or the sleep is interrupted.
 */
package com.r3.corda.networkmanage.common.utils

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import net.corda.core.utilities.seconds
import java.util.TimerTask
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal class ExponentialBackOffTimerTask(
    val maxRetries: Int?,
    val timeoutMillis: Long,
    val maxBackoffTimeMillis: Long?,
    val task: () -> Unit,
    val taskDescription: String,
    override val ctx: LoggingContext
) : TimerTask(), ENMLoggable {

    /**
     * Running attempts on this separate thread lets run time each one out and interrupt it without
     * blocking on the task itself.
     */
    private val retryingExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Holds the most recent attempt so cancel can interrupt it from another thread.
     */
    private var future: Future<*>? = null


    override fun run() {
        var attemptCount = 0
        var retryDelay = 1.seconds.toMillis()
        // The loop condition is checked before each attempt, so maxRetries = 2 gives attempts at
        // counts 0, 1 and 2, i.e. three executions, followed by the final failure log.
        while (maxRetries == null || attemptCount <= maxRetries) {
            if (taskFinished()) {
                return
            }
            attemptCount ++
            retryDelay = maxBackoffTimeMillis?.let { minOf(retryDelay * 2, it) } ?: retryDelay * 2
            opsLogger.error("Timed out waiting whilst attempting to execute $taskDescription [attempt $attemptCount${maxRetries?.let{" of $maxRetries"} ?: ""}]. Backing off for $retryDelay millis.")
            try {
                Thread.sleep(retryDelay)
            } catch (e: InterruptedException) {
                opsLogger.error("Failed to execute $taskDescription due to execution interruption. $e")
                return
            }
        }
        opsLogger.error("Failed to execute $taskDescription after $attemptCount attempts.")
    }

    private fun taskFinished() : Boolean {
        future = retryingExecutor.submit(task)
        try {
            future!!.get(timeoutMillis, TimeUnit.MILLISECONDS)
            return true
        } catch (e: CancellationException) {
            opsLogger.info("Execution of $taskDescription was cancelled.")
            return true
        } catch (e: TimeoutException) {
            // Intentionally swallow this exception and retry later.
        } finally {
            // Runs on every outcome, so a timed-out attempt is interrupted before the next one is
            // submitted and two copies never run at once.
            attemptToCancelFuture()
        }
        return false
    }

    private fun attemptToCancelFuture() {
        if (future?.isDone == false) {
            future?.cancel(true)
        }
    }

    override fun cancel(): Boolean {
        // Shutting down first stops new attempts from being accepted, and only then is the current
        // attempt interrupted.
        retryingExecutor.shutdown()
        attemptToCancelFuture()
        return super.cancel()
    }

}
