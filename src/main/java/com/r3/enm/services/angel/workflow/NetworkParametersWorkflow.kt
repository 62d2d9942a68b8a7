/*
 * Base for workflows on the Network Map service, giving subclasses a bounded restart loop.
 */
package com.r3.enm.services.angel.workflow

import com.r3.enm.logging.LoggingContext

abstract class NetworkParametersWorkflow(private val serviceHandler: NetworkmapServiceHandler, private val ctx: LoggingContext) {
    companion object {
        const val RECOVERY_ATTEMPTS = 2
    }

    /**
     * Each attempt stops and then starts the service and returns true on the first healthy wait.
     * It returns false after two failed attempts.
     */
    protected fun recoverService(): Boolean {
        repeat(RECOVERY_ATTEMPTS) {
            serviceHandler.stopService()
            serviceHandler.startService()
            if (serviceHandler.waitUntilHealthy()) return true
        }

        return false
    }
}
