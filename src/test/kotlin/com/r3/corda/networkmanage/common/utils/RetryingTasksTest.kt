/*
 * Checks that `scheduleRetryingTask` retries a periodic task whose first two runs exceed the
 * timeout, and that the third run is the first to complete.
 */
package com.r3.corda.networkmanage.common.utils

import com.r3.enm.logging.LoggingContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class RetryingTasksTest {
    @Test
    fun `a scheduled task that times out is retried with back-off until it succeeds`() {
        // Counts every run of the task, including runs after the first success.
        val attempts = AtomicInteger()
        val firstSuccess = AtomicInteger()
        val done = CountDownLatch(1)
        // Runs every 50 ms with a 100 ms timeout, and back-off is capped at 300 ms. Runs 1 and 2
        // each sleep for 5 s, far past the timeout. Run 3 records `3` and releases the latch.
        val timer = scheduleRetryingTask("flaky task", period = 50, timeout = 100, ctx = LoggingContext("retry-test"), maxBackoffTime = 300) {
            val attempt = attempts.incrementAndGet()
            // `compareAndSet(0, …)` keeps only the first successful attempt number, so run 4 or
            // later cannot overwrite the 3.
            if (attempt < 3) Thread.sleep(5_000) else firstSuccess.compareAndSet(0, attempt).also { done.countDown() }
        }
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS))
            // The task keeps its schedule after the success, so later runs may already have started.
            assertEquals(3, firstSuccess.get())
        } finally {
            // The timer is cancelled even if an assertion fails, so no runs continue after the
            // test ends.
            timer.cancel()
        }
    }
}
