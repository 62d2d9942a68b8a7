/*
 * Contract for asking whether a managed service is currently healthy.
 */
package com.r3.enm.services.angel.workflow

interface ServiceLifeCycleHandler {
    fun isServiceHealthy(): Boolean
}
