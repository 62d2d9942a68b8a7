/*
 * Contract for starting a service as a child process and stopping it within a timeout.
 */
package com.r3.enm.services.angel.workflow.process

import java.util.concurrent.TimeUnit

interface ProcessHandler {
    val process: Process?
    @Throws(IllegalStateException::class)
    fun startService(args : List<String> = emptyList()): Process
    fun stopService(timeout: Long, unit: TimeUnit): Boolean
}
