package com.r3.enm.services.angel.workflow

import com.google.common.util.concurrent.MoreExecutors
import com.r3.enm.corewrapper.sockets.getWithTimeout
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.ConfigurationStatus
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.runtime.RuntimeTrustRootConfig
import com.r3.enm.servicesapi.zone.ManagedServiceType
import com.r3.enm.servicesclients.zone.ZoneServiceClient
import com.r3.libs.obfuscator.ObfuscationOptions
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class Workflow(private val managedService:ManagedServiceType,
               jarName: String,
               private val zoneServiceClient: ZoneServiceClient,
               private val zoneAuthToken:String,
               private val pollingTime:Long,
               private val trustRoot: RuntimeTrustRootConfig?,
               configContext: ConfigContext,
               obfuscationOptions: ObfuscationOptions,
               private val networkParametersFile: String?,
               private val ctx: LoggingContext) {

    /**
     * A single thread runs both the health-check chain and the job-poll chain, so a health restart
     * and a config deploy never run at the same time.
     */
    private var pollingExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val shutdownListener = CountDownLatch(1)
    private val serviceHandler:ManagedServiceHandler = ManagedServiceHandlerFactory.getHandler(managedService, ctx, jarName, configContext, trustRoot, obfuscationOptions, networkParametersFile)

    companion object {
        // updateConfiguration starts at 0, so with a value of 1 there is one deploy attempt. A
        // second call only reports DEPLOYMENT_FAILURE.
        const val CONFIG_UPDATE_ATTEMPTS = 1
        const val TEMP_CONFIG_FILE = "temporary-configuration.conf"
    }

    /**
     * The entry point that starts the workflow.
     */
    fun start() {
        ctx.ops.info { "Workflow starting service ${managedService.serviceName}" }
        runStartServiceRoutine()
        schedule(pollingExecutor, serviceHandler)
        // Blocks the calling thread until close() counts the latch down, so start() only returns
        // after the workflow has been stopped.
        shutdownListener.await()
    }

    fun close() {
        ctx.ops.info { "Stopping workflow execution" }
        // The executor is shut down before the latch is released, so start() returns only after
        // polling has stopped or pollingTime seconds have passed.
        MoreExecutors.shutdownAndAwaitTermination(pollingExecutor, pollingTime, TimeUnit.SECONDS)
        shutdownListener.countDown()
    }

    private fun getJob(): Job {
        ctx.ops.info { "Polling for job" }

        /*
            Poll for something to do.
            Configuration updates are checked before network parameter updates.
            If a job is found, it is executed and the next poll is scheduled.
            If none of the jobs below produce a result (because no work is available etc.), the service waits until the next
            scheduled execution.
         */
        //Priority job #1. Poll for config updates.
        val configJob = if (zoneServiceClient.connected()) {
            // A null response or a response without config yields no config job rather than an
            // error.
            getWithTimeout(
                    zoneServiceClient.requestNewServiceConfiguration(zoneAuthToken),
                    zoneServiceClient.config.timeout
            )?.let { configResponseMessage ->
                configResponseMessage.config?.let {
                    Job.ConfigurationUpdate(
                            configResponseMessage.configId ?: throw IllegalStateException("Config ID is null"),
                            it
                    )
                }
            }
        } else null
        // A config job always takes precedence, so network parameters are only polled in a cycle
        // with no config update.
        return configJob ?: when {
            //Priority job #2. Poll for updated network parameters.
            //Not run if the service is not NETWORK_MAP or the configuration for the node itself doesn't exist
            (managedService == ManagedServiceType.NETWORK_MAP && serviceHandler.configurationExists()) ->  {
                if (zoneServiceClient.connected())
                    getWithTimeout(
                            zoneServiceClient.requestNetworkParameters(zoneAuthToken),
                            zoneServiceClient.config.timeout
                    )?.let { netParamsResponseMessage ->
                        netParamsResponseMessage.config?.let {
                            Job.NetParamsUpdate(it)
                        }
                    }
                else null
            }
            else -> null
        } ?: Job.Wait
    }

    private fun executeJob(serviceHandler: ManagedServiceHandler, job: Job) {
        when (job) {
            is Job.Wait -> {
                ctx.ops.info { "Scheduling next job poll" }
                schedule(pollingExecutor, serviceHandler)
            }
            is Job.RequestSupport -> {
                //The service cannot be run, so the workflow is stopped.
                this.close()
            }
            is Job.ConfigurationUpdate -> {
                //Only back up configuration if this is NOT the first ever configuration deploy for this service
                if (!serviceHandler.configurationExists() || serviceHandler.backupConfigurationFiles())
                    // The first attempt is 0. See CONFIG_UPDATE_ATTEMPTS.
                    updateConfiguration(job.configurationId, job.configuration, serviceHandler, 0)
                ctx.ops.info { "Configuration file update process finished. Scheduling next job poll" }
                schedule(pollingExecutor, serviceHandler)
            }
            is Job.NetParamsUpdate -> {
                setNetworkParameters(job)
                schedule(pollingExecutor, serviceHandler)
            }
        }
    }

    private fun runStartServiceRoutine() {
        ctx.ops.info { "Start periodic service heath probe" }
        //If the configuration exists and the service is not healthy, restart the service and wait until it is healthy
        //Else if the service is healthy, proceed without waiting
        //Else if no configuration exists, the service is not started
        val configExists = serviceHandler.configurationExists()
        val serviceHealth = serviceHandler.isServiceHealthy()
        when {
            configExists && !serviceHealth -> {
                ctx.ops.info { "Service unhealthy, attempting to restart" }
                serviceHandler.stopService()
                serviceHandler.startService()
                // On failure, the early return below keeps scheduleHealthCheck from rescheduling a
                // check on a closed workflow.
                if (!serviceHandler.waitUntilHealthy()) {
                    //Service is not running, so no further health checks are scheduled.
                    ctx.ops.error { "Service could not come to a healthy state, stopping workflow execution" }
                    this.close()
                    return
                }
            }
            configExists && serviceHealth -> {
                ctx.ops.info { "Service already healthy" }
            }
            !configExists -> {
                ctx.ops.info { "Configuration does not exist, service cannot be started" }
            }

        }
        // The routine reschedules itself every pollingTime seconds. It is skipped only when a
        // restart failed and the workflow was closed.
        scheduleHealthCheck()
    }

    /**
     * Initiate and continue the configuration update process.
     */
    private fun updateConfiguration(configId: Long, configurationString: String, serviceHandler: ManagedServiceHandler, attempts: Int) {
        when (attempts) {
            //Notify the Zone service that node configuration could not be updated
            CONFIG_UPDATE_ATTEMPTS -> {
                if (zoneServiceClient.connected()) {
                    ctx.ops.info { "Updating deployment status for configuration with id $configId to DEPLOYMENT_FAILURE" }
                    zoneServiceClient.updateConfigDeploymentStatus(configId, zoneAuthToken, ConfigurationStatus.DEPLOYMENT_FAILURE)
                }
            }
            else -> {
                //Save configuration to temporary file and attempt restart
                val tempFile = File.createTempFile(TEMP_CONFIG_FILE, null)
                // Files.write returns the path it wrote, so the handler receives the temp file's
                // path rather than the content.
                serviceHandler.updateConfigurationFile(Files.write(tempFile.toPath(), configurationString.toByteArray()).toString())
                serviceHandler.stopService()
                serviceHandler.startService()
                if (serviceHandler.waitUntilHealthy()) {
                    // Service healthy after deployment, notify Zone that the configuration is deployed
                    ctx.ops.info { "Service became healthy after config deploy" }
                    if (zoneServiceClient.connected()) {
                        zoneServiceClient.updateConfigDeploymentStatus(configId, zoneAuthToken, ConfigurationStatus.DEPLOYED)
                    }
                } else {
                    // Service did not come to healthy state after deployment, try to restore backup configuration
                    ctx.ops.error { "Service did not become healthy, restoring old configuration" }
                    serviceHandler.stopService()
                    serviceHandler.restoreBackupConfigurationFiles()
                    serviceHandler.startService()
                    if (serviceHandler.waitUntilHealthy()) {
                        // Service came to healthy state with the restored configuration, continue with the next attempt
                        ctx.ops.info { "Service became healthy after config restore, increasing attempt" }
                        // The recursion is bounded by CONFIG_UPDATE_ATTEMPTS. For example, attempt
                        // 0 fails, the restore succeeds, and the call with 1 reports
                        // DEPLOYMENT_FAILURE and stops.
                        updateConfiguration(configId, configurationString, serviceHandler, attempts + 1)
                    } else {
                        // Service did not come up healthy after the old configuration was restored, notify Zone of the failure
                        ctx.ops.error { "Service did not become healthy even after config restore. Please contact support" }
                        if (zoneServiceClient.connected()) {
                            zoneServiceClient.updateConfigDeploymentStatus(configId, zoneAuthToken, ConfigurationStatus.DEPLOYMENT_FAILURE)
                        }
                    }
                }
            }
        }
    }

    /**
     * Workflow to set the new [netParamsJob] received from the Zone service.
     */
    private fun setNetworkParameters(netParamsJob: Job.NetParamsUpdate) {
        // A trust root is required to deploy network parameters. Without it the job fails with an
        // exception.
        val path = trustRoot?.location?.invoke()
                ?: throw IllegalStateException("Network trust root path must not be null")
        // Reaching this line means trustRoot is non-null, because the elvis above threw otherwise.
        val password = trustRoot.password()
        // NetParamsUpdate jobs are only produced for NETWORK_MAP, so this cast depends on the
        // handler for that type being a NetworkmapServiceHandler.
        val networkmapHandler = serviceHandler as NetworkmapServiceHandler

        val tempFile = File.createTempFile("temp_netparams", null)
        Files.write(
                tempFile.toPath(),
                netParamsJob.netparamsContent.toByteArray()
        )

        // Parameters that are already set are only replaced on disk. The first deploy also writes
        // the file and then signs the parameters.
        val deploySuccessful = if (networkmapHandler.areNetworkParametersSet()) {
            //Copy the result to file
            networkmapHandler.updateConfigurationFile(tempFile.toPath().toString(), networkParametersFile ?: NetworkmapServiceHandler.NET_PARAMS)
        } else {
            //Add a configuration file
            networkmapHandler.updateConfigurationFile(tempFile.toPath().toString(), networkParametersFile ?: NetworkmapServiceHandler.NET_PARAMS)
            //Sign the parameters
            InitialNetworkParametersWorkflow(networkmapHandler, ctx).setNetworkParameters(
                    path,
                    password,
                    trustRoot.rootAlias,
                    1,
                    networkParametersFile
            )
        }
        // Both outcomes fall through to the caller, which schedules the next poll either way.
        if (deploySuccessful) {
            ctx.ops.info { "Network parameters saved on disk. Polling for next job" }
        } else {
            ctx.ops.error { "Failed to deploy network parameters successfully. Polling for next job" }
        }
    }

    private fun scheduleHealthCheck(): ScheduledFuture<*> {
        return pollingExecutor.schedule({ runStartServiceRoutine() }, pollingTime, TimeUnit.SECONDS)
    }

    private fun schedule(executor: ScheduledExecutorService, serviceHandler: ManagedServiceHandler) {
        // Each call schedules a single run. The chain continues because every branch of
        // executeJob except RequestSupport calls schedule again, and a failed run schedules the
        // next one. Once the workflow is closed, its executor takes no further run.
        if (executor.isShutdown) return
        executor.schedule({
            try {
                executeJob(serviceHandler, getJob())
            } catch (e: Exception) {
                ctx.ops.error { "Job poll failed: ${e.message}. Scheduling next job poll" }
                schedule(executor, serviceHandler)
            }
        }, pollingTime, TimeUnit.SECONDS)
    }
}
