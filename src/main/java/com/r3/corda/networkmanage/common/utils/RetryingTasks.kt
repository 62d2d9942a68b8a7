package com.r3.corda.networkmanage.common.utils

import com.r3.enm.logging.LoggingContext
import java.util.Timer
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Runs [transaction] every [period] milliseconds, first after one period, each run retried with
 * back-off while it takes longer than [timeout] (see [ExponentialBackOffTimerTask]). Cancel the
 * returned timer to stop it.
 */
fun scheduleRetryingTask(taskDescription: String, period: Long, timeout: Long, ctx: LoggingContext,
                         maxRetries: Int? = null, maxBackoffTime: Long? = null, transaction: () -> Unit): Timer =
        Timer(taskDescription, true).apply {
            scheduleAtFixedRate(ExponentialBackOffTimerTask(maxRetries, timeout, maxBackoffTime, transaction, taskDescription, ctx), period, period)
        }

/**
 * Runs [task] now on this executor; when it fails, runs it again after [startRetryPeriod]
 * milliseconds, doubling the wait each time up to [maxRetryPeriod].
 */
fun ScheduledExecutorService.executeTaskWithBackOff(startRetryPeriod: Long, maxRetryPeriod: Long? = null, taskName: String,
                                                    ctx: LoggingContext, task: () -> Unit) {
    fun attempt(retryPeriod: Long) {
        try {
            task()
        } catch (e: Exception) {
            ctx.ops.warn("$taskName failed, retrying in $retryPeriod ms: ${e.message}")
            val next = maxRetryPeriod?.let { minOf(retryPeriod * 2, it) } ?: retryPeriod * 2
            schedule({ attempt(next) }, retryPeriod, TimeUnit.MILLISECONDS)
        }
    }
    execute { attempt(startRetryPeriod) }
}
