/*
 * Drives the Network Map service through a retried sequence that applies initial network
 * parameters: relaunch it with parameter-setting arguments, wait for it to stop, then start it
 * normally until healthy. setNetworkParameters runs executeStep for each stage and stores each
 * result in a map keyed by step. A failed stage ends that attempt. If no attempt ends healthy, a
 * recovery step runs and the combined results are returned.
 */
package com.r3.enm.services.angel.workflow

import com.r3.enm.logging.LoggingContext

import java.nio.file.Path

/**
 * Handles setting of initial network parameters.
 */
@Suppress("ReturnCount",  "TooGenericExceptionCaught")
class InitialNetworkParametersWorkflow(private val serviceHandler: NetworkmapServiceHandler, private val ctx: LoggingContext) :
    NetworkParametersWorkflow(serviceHandler, ctx) {

    companion object {
        /**
         * Milliseconds slept before every attempt, including the first.
         */
        const val PAUSE_TIME = 100L
    }

    /**
     * Each element holds a flag and its value in one string, e.g. "--root-alias root"; a null file
     * name falls back to network-parameters.conf.
     */
    private fun generateNetworkParamsSetCommandArgs(trustStoreFilePath: Path, trustStorePassword: String, rootAlias: String, networkParametersFile: String?) =
        listOf(
            "--set-network-parameters ${networkParametersFile ?: "network-parameters.conf"}",
            "--network-truststore $trustStoreFilePath",
            "--truststore-password $trustStorePassword",
            "--root-alias $rootAlias"
        )

    /**
     * Maps a step to service-handler calls and returns whether the step reached its expected
     * state; args is used only by START_WITH_ARGS.
     */
    private fun executeStep(step: NetworkParametersWorkflowSteps, args: List<String> = listOf()): Boolean {
        return when(step) {
            NetworkParametersWorkflowSteps.START_WITH_ARGS -> {
                serviceHandler.stopService()
                val waitUntilStopped = serviceHandler.waitUntilStopped()
                // If the service does not stop, the step fails without launching anything.
                if (!waitUntilStopped) return false
                // The working-directory argument built from the handler's context is appended
                // after the parameter-setting arguments.
                serviceHandler.startService(args + ManagedServiceHandler.buildWorkingDirStartupArg(serviceHandler.context))
                serviceHandler.waitUntilStarted()
            }
            NetworkParametersWorkflowSteps.WAIT_FOR_SHUTDOWN -> {
                // After the launch with arguments, the service is expected to shut down by itself,
                // so this step only waits.
                serviceHandler.waitUntilStopped()
            }
            NetworkParametersWorkflowSteps.START_UP_HEALTHY -> {
                // This start takes no extra arguments, and success requires a healthy state rather
                // than just a started one.
                serviceHandler.startService()
                this.serviceHandler.waitUntilHealthy()
            }
            NetworkParametersWorkflowSteps.RECOVER -> {
                ctx.ops.info { "Attempting to recover the service" }
                recoverService()
            }
        }
    }

    fun setNetworkParameters(trustStoreFilePath: Path, trustStorePassword: String, rootAlias: String, attempts: Int, networkParametersFile: String?): Boolean {
        ctx.ops.info { "Setting initial network parameters" }
        val cliArgs = generateNetworkParamsSetCommandArgs(trustStoreFilePath, trustStorePassword, rootAlias, networkParametersFile)
        // If attempts is zero or less, the loop is skipped and only recovery runs.
        var currentAttempt = 0
        // Entries carry over between attempts, so a step not reached in the last attempt keeps its
        // earlier value.
        val stepStatus:MutableMap<NetworkParametersWorkflowSteps, Boolean> = mutableMapOf<NetworkParametersWorkflowSteps, Boolean>()
        while (currentAttempt < attempts) {
            Thread.sleep(PAUSE_TIME)
            ctx.ops.info { "Trying to set network parameters, attempt: $currentAttempt" }
            currentAttempt++
            stepStatus[NetworkParametersWorkflowSteps.START_WITH_ARGS] = executeStep(NetworkParametersWorkflowSteps.START_WITH_ARGS, cliArgs).also {
                if (!it) {
                    ctx.ops.error { "Error setting network parameters via Network Map service" }
                    // Moves the parameters file aside, using the same default name as the
                    // arguments.
                    serviceHandler.moveBrokenConfigurationFile(networkParametersFile ?: "network-parameters.conf")
                } else {
                    ctx.ops.info { "Network parameter set process started successfully" }
                }
            }
            // A failed stage skips the remaining stages, and the loop retries from
            // START_WITH_ARGS.
            if (!stepStatus[NetworkParametersWorkflowSteps.START_WITH_ARGS]!!) continue
            stepStatus[NetworkParametersWorkflowSteps.WAIT_FOR_SHUTDOWN] = executeStep(NetworkParametersWorkflowSteps.WAIT_FOR_SHUTDOWN).also {
                if (!it) {
                    ctx.ops.error { "Error Network Map service did not shut down after setting initial network parameters" }
                }
            }
            if (!stepStatus[NetworkParametersWorkflowSteps.WAIT_FOR_SHUTDOWN]!!) continue
            stepStatus[NetworkParametersWorkflowSteps.START_UP_HEALTHY] = executeStep(NetworkParametersWorkflowSteps.START_UP_HEALTHY).also {
                if (!it) {
                    ctx.ops.error { "Error Network Map service did not start up to a healthy state after shutdown" }
                }
            }
            if (stepStatus[NetworkParametersWorkflowSteps.START_UP_HEALTHY]!!) {
                ctx.ops.info { "Network parameters set successfully, service started up healthy" }
                // Returns true as soon as one attempt ends healthy, so recovery is skipped.
                return stepStatus[NetworkParametersWorkflowSteps.START_UP_HEALTHY]!!
            }
        }

        stepStatus[NetworkParametersWorkflowSteps.RECOVER] = executeStep(NetworkParametersWorkflowSteps.RECOVER).also {
            if (it) {
                ctx.ops.info { "Network Map service recovered to healthy state but setting network parameters failed" }
            } else {
                ctx.ops.error { "Network Map service could not be recovered to a healthy state, please contact support" }
            }
        }
        // After any attempt, the last one left a false entry, so the result is false even if
        // recovery worked; with attempts = 0, only RECOVER's result remains.
        return stepStatus.values.reduce { acc, next-> acc.and(next) }
    }
}
