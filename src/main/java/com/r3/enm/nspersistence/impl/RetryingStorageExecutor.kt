/*
 * Runs a task up to retryCount times and returns the first result that succeeds. Every failure, of
 * any Throwable type, is logged as a warning with its attempt number. If every attempt fails, the
 * last error is rethrown.
 */
package com.r3.enm.nspersistence.impl

import com.r3.enm.logging.LoggingContext

object RetryingStorageExecutor {

    private const val DEFAULT_RETRY_COUNT = 5

    fun<T> runWithRetry(taskName: String,
                        ctx: LoggingContext,
                        retryCount: Int = DEFAULT_RETRY_COUNT,
                        task: () -> T) : T {
        var lastError: Throwable? = null

        for (attemptIndex in 1 .. retryCount) {
            try {
                return task()
            } catch (e: Throwable) {
                lastError = e
                ctx.ops.warn {
                    "Task $taskName failed in $attemptIndex attempts with error: ${e.message}."
                }
            }
        }
        throw lastError!!
    }

}
