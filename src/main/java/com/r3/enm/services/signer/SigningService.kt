/*
 * Runs the signing service by wrapping the given signing processes in one shared storage and
 * starting everything that uses it. That includes a repeating task for each scheduled signer, an
 * optional shell and an optional authenticated admin socket server whose RPC functions read and
 * sign through the same storage. Each resource started in start() adds a lambda that undoes it to
 * the inherited closeActions. So only resources actually started get an undo action, and that
 * depends on which configs are non-null.
 */
package com.r3.enm.services.signer

import com.r3.corda.networkmanage.common.ENMService
import com.r3.corda.networkmanage.common.LoggingRenderer
import com.r3.corda.networkmanage.common.utils.scheduleRetryingTask
import com.r3.corda.networkmanage.signer.process.SignerProcessStorage
import com.r3.corda.networkmanage.signer.process.SigningProcess
import com.r3.corda.networkmanage.signer.process.SigningTask
import com.r3.enm.admin.api.Request
import com.r3.enm.admin.api.RpcFunction
import com.r3.enm.admin.server.AdminSocketServer
import com.r3.enm.admin.server.BuildAuthenticationClients
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeRemoteAuthServiceConfig
import com.r3.enm.nsconfig.runtime.RuntimeShellConfig
import com.r3.enm.nsconfig.runtime.RuntimeSocketConfig
import com.r3.enm.nsshell.startShell
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.services.signer.healthcheck.SignerClientHealthChecker
import com.r3.enm.services.signer.protocol.server.GetAllSigningProcessesV1
import com.r3.enm.services.signer.protocol.server.GetAllSupportedSignerVersionsV1
import com.r3.enm.services.signer.protocol.server.GetCertificateRevocationListStatusV1
import com.r3.enm.services.signer.protocol.server.GetCertificateRevocationRequestsV1
import com.r3.enm.services.signer.protocol.server.GetCertificateSigningRequestStatusV1
import com.r3.enm.services.signer.protocol.server.GetCertificateSigningRequestsV1
import com.r3.enm.services.signer.protocol.server.GetCurrentCertificateRevocationListV1
import com.r3.enm.services.signer.protocol.server.GetNetworkMapSigningStatusV1
import com.r3.enm.services.signer.protocol.server.GetNetworkParametersSigningStatusV1
import com.r3.enm.services.signer.protocol.server.GetSubzoneMaterialV1
import com.r3.enm.services.signer.protocol.server.GetUnsignedNetworkMapV1
import com.r3.enm.services.signer.protocol.server.GetUnsignedNetworkParametersV1
import com.r3.enm.services.signer.protocol.server.GetZoneMaterialV1
import com.r3.enm.services.signer.protocol.server.SignCertificateRevocationListV1
import com.r3.enm.services.signer.protocol.server.SignCertificateSigningRequestsV1
import com.r3.enm.services.signer.protocol.server.SignNetworkMapV1
import com.r3.enm.services.signer.protocol.server.SignNetworkParametersV1
import com.r3.enm.services.signer.shell.SignerShellCommands
import com.r3.enm.services.signer.shell.SignerShellCommandsImpl
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import net.corda.core.schemas.MappedSchema

/**
 * A null adminListenerConfig skips the admin server and a null shellConfig skips the shell.
 * authServiceConfig must be non-null whenever adminListenerConfig is set, or startAdminService
 * throws.
 */
class SigningService(private val adminListenerConfig: RuntimeSocketConfig?,
                     private val authServiceConfig: RuntimeRemoteAuthServiceConfig?,
                     private val shellConfig: RuntimeShellConfig?,
                     private val clientHealthChecker: SignerClientHealthChecker,
                     initialSigningProcesses: List<SigningProcess<out SigningTask>>,
                     ctx_: LoggingContext) : ENMService("Signing Service", ctx_) {
    /**
     * Declares no mapped schemas for this service.
     */
    override val schemas: Set<MappedSchema> = emptySet()

    /**
     * The constructor's ctx_ goes to the superclass unchanged, while this service logs through a
     * sub-context named "Signing Service".
     */
    override val ctx: LoggingContext = ctx_.subContext("Signing Service")

    /**
     * One storage instance is shared by the scheduled signers, the shell commands and every RPC
     * function, so all of them act on the same processes.
     */
    private val signerProcessStorage = SignerProcessStorage(initialSigningProcesses)
    /**
     * A count of one means the single countDown registered in start() releases the waiting thread.
     */
    private val shutdownListener = CountDownLatch(1)

    companion object {
        // Builds 17 version-1 RPC functions, all bound to the given storage except the
        // supported-versions query, which takes no arguments. Being in the companion, the list can
        // be built without a service instance.
        fun buildRpcFunctions(signerProcessStorage: SignerProcessStorage): List<RpcFunction<out Request>> =
                listOf(GetAllSigningProcessesV1(signerProcessStorage),
                        GetAllSupportedSignerVersionsV1(),
                        GetCertificateRevocationRequestsV1(signerProcessStorage),
                        GetCertificateSigningRequestsV1(signerProcessStorage),
                        GetCurrentCertificateRevocationListV1(signerProcessStorage),
                        GetUnsignedNetworkMapV1(signerProcessStorage),
                        GetUnsignedNetworkParametersV1(signerProcessStorage),
                        GetZoneMaterialV1(signerProcessStorage),
                        GetSubzoneMaterialV1(signerProcessStorage),
                        SignCertificateRevocationListV1(signerProcessStorage),
                        SignCertificateSigningRequestsV1(signerProcessStorage),
                        SignNetworkMapV1(signerProcessStorage),
                        SignNetworkParametersV1(signerProcessStorage),
                        GetNetworkMapSigningStatusV1(signerProcessStorage),
                        GetNetworkParametersSigningStatusV1(signerProcessStorage),
                        GetCertificateRevocationListStatusV1(signerProcessStorage),
                        GetCertificateSigningRequestStatusV1(signerProcessStorage)
                )
    }

    override fun start() {
        // The latch release is registered before any other close action.
        closeActions += { shutdownListener.countDown() }
        // The shell receives a callback that closes the whole service, not just the shell.
        shellConfig?.also { closeActions += startShell(it, SignerShellCommandsImpl(signerProcessStorage, clientHealthChecker) { close() }, SignerShellCommands::class.java, ctx) }
        scheduleSigners()
        startAdminService()
        initialiseShutdownListener()
        ctx.withLoggers(consoleLogger, opsLogger).forEach {
            // With an admin port of 9000 this logs "Successfully started Signer with admin
            // listener on port: 9000"; without admin config, only "Successfully started Signer".
            it.info { "Successfully started Signer${adminListenerConfig?.run { " with admin listener on port: ${port()}" } ?: ""}" }
        }
    }

    private fun scheduleSigners() {
        // Each scheduled signer yields one task handle, which is turned into a cancel lambda so
        // every signer is stopped on close.
        closeActions += signerProcessStorage.scheduledSigners.map {
            // Initial delay and period are both signIntervalMillis, so an interval of 60000 first
            // signs after one minute and then once per minute.
            scheduleRetryingTask("${it.type} - ${it.name}", it.signIntervalMillis, it.signIntervalMillis, ctx, 0) {
                // A fresh renderer over the service context is created on every signing run.
                it.sign(LoggingRenderer(ctx))
            }
        }.map { { it.cancel() } }
    }

    private fun startAdminService() {
        adminListenerConfig?.run {
            // The !! throws a NullPointerException when an admin listener is configured without an
            // auth service config.
            val (identityVerifier, policyEnforcer) = BuildAuthenticationClients.buildAuthenticationClients(authServiceConfig!!, "signer")
            // Qualified with this@SigningService so the service's context is passed from inside
            // the config's receiver scope.
            AdminSocketServer(identityVerifier, policyEnforcer, port(), nsNetty(), this@SigningService.ctx, buildRpcFunctions(signerProcessStorage)).run {
                start()
                closeActions += { stop() }
                opsLogger.info("Started Admin ENM service.")
            }
        }
    }

    // Keeps a thread waiting on the shutdown latch until the service is closed.
    private fun initialiseShutdownListener() {
        // The executor's only thread blocks in await until the latch is counted down. Shutting the
        // executor down does not interrupt that task, so it is the latch release that ends it.
        Executors.newSingleThreadScheduledExecutor().apply {
            submit(Runnable { shutdownListener.await() })
        }.also { closeActions += { it.shutdown() } }
    }
}
