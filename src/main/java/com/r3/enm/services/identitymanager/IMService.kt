/*
 * Builds and runs a network-management server whose parts depend on which workflow configs are
 * present: an issuance config brings up certificate signing request handling, and a revocation
 * config brings up revocation request and CRL handling. Reading the lazy `services` property
 * starts everything. It builds the issuance parts first, then the revocation parts, then the
 * optional shell and admin socket server. The shell and admin server look up the workflows by name
 * in the shared registry and read the shared plugin list, so they must run last. Every started
 * socket server, workflow, scheduled task and client adds its stop or cancel call to
 * `closeActions`.
 */
package com.r3.enm.services.identitymanager

import com.r3.corda.networkmanage.common.signer.crl.CertificateRevocationListSigner
import com.r3.corda.networkmanage.common.signer.crl.DefaultCertificateRevocationListSigner
import com.r3.corda.networkmanage.common.signer.csr.DefaultCertificateSigningRequestSigner
import com.r3.corda.networkmanage.common.utils.scheduleRetryingTask
import com.r3.enm.admin.api.RpcFunction
import com.r3.enm.admin.server.AdminSocketServer
import com.r3.enm.admin.server.BuildAuthenticationClients
import com.r3.enm.corewrapper.sockets.getWithTimeout
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateRevocationRequest
import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.model.Request
import com.r3.enm.nsconfig.runtime.RuntimeIMConfig
import com.r3.enm.nsconfig.runtime.RuntimeIssuanceServiceConfig
import com.r3.enm.nsconfig.runtime.RuntimeRevocationServiceConfig
import com.r3.enm.nsconfig.runtime.RuntimeSocketConfig
import com.r3.enm.nsconfig.runtime.RuntimeWorkflowConfig
import com.r3.enm.nsdefaults.ServiceName
import com.r3.enm.nslocalsigner.getSigner
import com.r3.enm.nspersistence.CertificateRevocationListStorage
import com.r3.enm.nspersistence.CertificateRevocationRequestStorage
import com.r3.enm.nspersistence.CertificateSigningRequestStorage
import com.r3.enm.nspersistence.NetworkManagementSchemaServices
import com.r3.enm.nspersistence.PersistentCertificateRevocationRequestWorkflowStorage
import com.r3.enm.nspersistence.PersistentCertificateSigningRequestWorkflowStorage
import com.r3.enm.nspersistence.impl.PersistentCertificateRevocationListStorage
import com.r3.enm.nspersistence.impl.PersistentCertificateRevocationRequestStorage
import com.r3.enm.nspersistence.impl.PersistentCertificateSigningRequestStorage
import com.r3.enm.nspersistence.migration.MigrationType
import com.r3.enm.nsrepository.local.LocalCertificateRevocationListRepository
import com.r3.enm.nsrepository.local.LocalCertificateSigningRequestRepository
import com.r3.enm.nsshell.startShell
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.nswebservice.ENMRestHandler
import com.r3.enm.services.NetworkManagementServer
import com.r3.enm.services.identitymanager.protocol.issuance.DoormanSocketServer
import com.r3.enm.services.identitymanager.protocol.revocation.RevocationSocketServer
import com.r3.enm.services.identitymanager.protocol.server.GetAllCertificateRevocationRequestsV1
import com.r3.enm.services.identitymanager.protocol.server.GetAllCertificateSigningRequestsV1
import com.r3.enm.services.identitymanager.protocol.server.GetAllSupportedIdentityManagerVersionsV1
import com.r3.enm.services.identitymanager.protocol.server.GetApprovalPluginsV1
import com.r3.enm.services.identitymanager.protocol.server.GetApprovedCertificateRevocationRequestsV1
import com.r3.enm.services.identitymanager.protocol.server.GetApprovedCertificateSigningRequestsV1
import com.r3.enm.services.identitymanager.protocol.server.GetCertificatePathV1
import com.r3.enm.services.identitymanager.protocol.server.GetCertificateRevocationListIssuersV1
import com.r3.enm.services.identitymanager.protocol.server.GetCertificateRevocationListV1
import com.r3.enm.services.identitymanager.protocol.server.GetCertificateRevocationRequestsWaitingApprovalV1
import com.r3.enm.services.identitymanager.protocol.server.GetCertificateSigningRequestsWaitingApprovalV1
import com.r3.enm.services.identitymanager.protocol.server.SubmitCertificateRevocationRequestWithLegalNameV1
import com.r3.enm.services.identitymanager.protocol.server.SubmitCertificateRevocationRequestWithRequestIdV1
import com.r3.enm.services.identitymanager.protocol.server.SubmitCertificateRevocationRequestWithSerialV1
import com.r3.enm.services.identitymanager.shell.IdentityManagerShellCommands
import com.r3.enm.services.identitymanager.shell.IdentityManagerShellCommandsImpl
import com.r3.enm.services.identitymanager.webservice.CertificateRevocationWebService
import com.r3.enm.services.identitymanager.webservice.RegistrationWebService
import com.r3.enm.services.identitymanager.webservice.ReissueWebService
import com.r3.enm.services.identitymanager.workflow.InternalCrrWorkflow
import com.r3.enm.services.identitymanager.workflow.InternalCsrWorkflow
import com.r3.enm.services.identitymanager.workflow.InternalWorkflowRegistry
import com.r3.enm.services.identitymanager.workflow.InternalWorkflowRegistryFactory
import com.r3.enm.services.identitymanager.workflow.PluginLoggerImpl
import com.r3.enm.servicesapi.revocation.handlers.ApprovedCertificateRevocationRequestsResponseMessage
import com.r3.enm.servicesapi.revocation.handlers.CrlRetrievalResponseMessage
import com.r3.enm.servicesclients.revocation.RevocationServiceDirectClient
import com.r3.enm.workflow.api.WorkflowPlugin
import com.r3.enm.workflow.api.plugins.PluginLogger
import com.r3.enmplugins.WorkflowPluginException
import com.r3.enmplugins.WorkflowPluginFailedAuthenticationException
import com.r3.enmplugins.approveall.ApproveAll
import com.r3.enmplugins.shellapproval.IMShellApproval
import com.typesafe.config.Config
import net.corda.core.internal.uncheckedCast
import net.corda.core.schemas.MappedSchema
import net.corda.core.utilities.days
import net.corda.core.utilities.minutes
import org.apache.commons.io.FileUtils
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLClassLoader
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Identity manager service: runs the certificate signing and revocation workflows together with their socket servers,
 * web services and optional local signers, the shell and the admin socket server.
 *
 * Supports configurable approval plugins, which decide which requests are approved.
 *
 * @property config The service's configuration.
 */
class IMService(
        override val config: RuntimeIMConfig,
        cmdLineParams: DebugCmdLineOptions,
        loggingContext: LoggingContext
) : NetworkManagementServer(cmdLineParams, loggingContext) {

    init {
        devLogger.info("Creating IM Service")
    }

    /**
     * Both branches add the same schema, and the set keeps one copy. The result holds one entry if
     * either workflow type is configured and is empty if neither is.
     */
    override val schemas: Set<MappedSchema> = run {
        mutableSetOf<MappedSchema>().apply {

            config.workflows.values.filterIsInstance<RuntimeIssuanceServiceConfig>().firstOrNull()?.let {
                add(NetworkManagementSchemaServices.DoormanSchemaV1)
            }

            config.workflows.values.filterIsInstance<RuntimeRevocationServiceConfig>().firstOrNull()?.let {
                add(NetworkManagementSchemaServices.DoormanSchemaV1)
            }
        }
    }
    override val migrationType: MigrationType = MigrationType.DOORMAN

    /**
     * Lazy, so the database is only touched on first use. The one instance is shared by the CSR
     * workflow, the doorman socket server and the admin RPC functions.
     */
    private val csrStorage: PersistentCertificateSigningRequestStorage by lazy {
        PersistentCertificateSigningRequestStorage(database, ctx.subContext("Persistence"))
    }

    /**
     * Shared by the CRR workflow and the admin RPC `GetAllCertificateRevocationRequestsV1`,
     * created on first use.
     */
    private val crrStorage: PersistentCertificateRevocationRequestStorage by lazy {
        PersistentCertificateRevocationRequestStorage(database, ctx.subContext("Persistence"))
    }

    /**
     * Bound to the configured CRL issuer, the same value passed to the local signer and to the
     * admin RPC functions.
     */
    private val crlStorage by lazy {
        PersistentCertificateRevocationListStorage(database, config.crlIssuer.data, ctx.subContext("Persistence"))
    }

    /**
     * Collects the approval plugins of both workflows as they are created. The shell and admin
     * server each take a snapshot through `ApprovalPluginManager.fromPlugins`, so a plugin added
     * after they start would not appear there.
     */
    private val workflowPlugins = mutableListOf<WorkflowPlugin<out Request>>()

    /**
     * Holds the internal workflows under the names "csrWorkflow" and "crrWorkflow". Other methods
     * fetch them from here by those names.
     */
    private val workflowRegistry: InternalWorkflowRegistry = InternalWorkflowRegistryFactory()

    /**
     * Creates a plugin by reflection from a configured class. It calls the class's `(Config,
     * PluginLogger)` constructor, passing the workflow's config and a logger. Failures are turned
     * into exceptions that carry the service name or the plugin's own message.
     */
    private fun createWorkFlowPlugin(serviceConfig: RuntimeWorkflowConfig, serviceName: ServiceName): WorkflowPlugin<out Request> {

        val workflowPluginClass: Class<*> = getPluginClass(serviceConfig)
        // Takes the first public constructor with exactly two parameters of those exact types. For
        // example, a class with constructors `(Config)` and `(Config, PluginLogger)` is built with
        // the second; a class whose only constructor takes a subtype of `Config` matches none.
        val constructor = workflowPluginClass.constructors.firstOrNull {
            it.parameters.size == 2 && it.parameters[0].type == Config::class.java && it.parameters[1].type == PluginLogger::class.java
        }
        if (constructor != null) {
            try {
                // Throws `ClassCastException` if the class is not a `WorkflowPlugin`, since that
                // cast is checked at runtime. The request type parameter is erased and is not
                // checked.
                val newInstance = constructor.newInstance(serviceConfig.config(), PluginLoggerImpl(ctx.subContext("WF-Plugin"), "plugin"))
                if (newInstance != null) {
                    return newInstance as WorkflowPlugin<out Request>
                }
            } catch (e: InvocationTargetException) {
                // Reflection wraps whatever the plugin constructor throws. Unwrapping it lets
                // callers see the plugin's real exception rather than `InvocationTargetException`.
                val targetException = e.cause
                if(targetException != null) {
                    if (targetException  is WorkflowPluginFailedAuthenticationException) {
                        // An authentication failure is reported as a `WorkflowPluginException`
                        // carrying only the plugin's message. The original exception is not
                        // chained.
                        throw WorkflowPluginException(targetException.message ?: "AUTH FAILED: NO ERROR MESSAGE", null)
                    } else {
                        throw targetException
                    }
                } else {
                    throw IllegalStateException(e.message, e)
                }
            }

        }
        // Reached when no constructor matches. The message lists every constructor with its index,
        // parameter count and (name, type) pairs, for example "0) nparams: 1 params: (arg0,
        // interface com.typesafe.config.Config)".
        throw IllegalArgumentException(
                StringBuilder().apply {
                    appendln("Cannot find suitable constructor for $serviceName: ${workflowPluginClass.canonicalName}")
                    workflowPluginClass.constructors.forEachIndexed { idx, it ->
                        appendln("  $idx) nparams: ${it.parameters.size} params: ${it.parameters.map { it.name to it.type }.joinToString(", ")}")
                    }
                }.toString()
        )
    }

    // Loads the plugin class from the configured plugin jar, or from the system class loader if no jar is given.
    private fun getPluginClass(config: RuntimeWorkflowConfig): Class<*> {
        // Each call creates a new `URLClassLoader`. Its parent is the system loader, so by
        // standard parent-first delegation a class also on the application classpath is taken from
        // there rather than from the jar.
        val pluginJar: Path? = config.pluginJar()
        return if (pluginJar != null) {
            URLClassLoader(arrayOf(pluginJar.toUri().toURL()), ClassLoader.getSystemClassLoader()).loadClass(config.pluginClass())
        } else {
            ClassLoader.getSystemClassLoader().loadClass(config.pluginClass())
        }
    }

    /**
     * Reading this property has side effects. It starts socket servers, scheduled signers, the
     * shell and the admin server. Only the first of each workflow type found in `config.workflows`
     * is used; later configs of the same type are ignored.
     */
    override val services: List<ENMRestHandler> by lazy {
        mutableListOf<ENMRestHandler>().apply {
            config.workflows.values.filterIsInstance<RuntimeIssuanceServiceConfig>().firstOrNull()?.let {
                addAll(getIdentityManagerService(it))
            }
            // Stays null when no revocation workflow is configured. The admin RPC functions
            // receive that null.
            var crlBytesMap: Map<String, ByteArray>? = null
            config.workflows.values.filterIsInstance<RuntimeRevocationServiceConfig>().firstOrNull()?.let {
                // Maps each CRL file to an issuer key made from its name up to the first dot,
                // upper-cased. For example, "root.crl" becomes "ROOT" and "sub.ca.crl" becomes
                // "SUB". If two files give the same key, `toMap` keeps the later file.
                val crlFiles = it.crlFiles.map { file ->
                    val crlFile = file().toFile()
                    require(crlFile.name.endsWith(".crl")) {"The CRL file name must be of the `*.crl` format, where everything denoted by * will be used as the issuer key."}
                    crlFile.name.substringBefore(".").toUpperCase() to FileUtils.readFileToByteArray(crlFile)
                }.toMap()
                crlBytesMap = crlFiles
                add(
                        getRevocationServices(it, crlFiles, config.crlIssuer.data)
                )
            }
            // Must come after both workflows are registered and their plugins added. The shell
            // fetches "csrWorkflow" and "crrWorkflow" from the registry.
            startShellIfConfigured()

            // Also relies on the registry and plugin list being complete, and receives the CRL
            // bytes read above.
            startAdminSocketServer(crlBytesMap)
        }
    }


    /**
     * Sets up the issuance side: the approval plugin, the CSR workflow, the doorman socket server
     * and the workflow's processor daemon. It also starts a local CSR signer when one is
     * configured. It returns the registration web service, plus the reissue service when key
     * rotation is allowed.
     */
    private fun getIdentityManagerService(serviceConfig: RuntimeIssuanceServiceConfig): Collection<ENMRestHandler> {

        opsLogger.info("""Starting Identity Manager web service with minimum platform version
                [${serviceConfig.versionInfoValidation.minimumPlatformVersion()}] and
                newPKIOnly [${serviceConfig.versionInfoValidation.newPKIOnly()}].""".trimMargin())

        val pluginClassName = serviceConfig.plugin.pluginClass() as String

        // The two built-in plugins are matched by fully qualified class name and built directly.
        // Any other name is loaded reflectively, and the unchecked cast does not verify that it
        // handles certificate signing requests.
        val workflowPlugin: WorkflowPlugin<CertificateSigningRequest> = when {
            pluginClassName == ApproveAll::class.qualifiedName -> ApproveAll(PluginLoggerImpl(ctx, "ApproveAll"))
            pluginClassName == IMShellApproval::class.qualifiedName -> IMShellApproval(PluginLoggerImpl(ctx, "IMShellApproval"), serviceConfig.plugin.alias.data)
            else -> createWorkFlowPlugin(serviceConfig.plugin, ServiceName.IDENTITY_MANAGER).uncheckedCast()
        }
        // Added before registration, so the shell and admin plugin snapshots include it.
        workflowPlugins += workflowPlugin
        // Start socket server to accept certificate signing requests.
        val csrWorkflowStorage = PersistentCertificateSigningRequestWorkflowStorage(database, ctx)
        // Registered as "csrWorkflow", the name the shell and admin server use to find it. A null
        // result stops startup with an `IllegalArgumentException`.
        val csrWorkflow = workflowRegistry.registerInternalCsrWorkflow("csrWorkflow", csrWorkflowStorage, csrStorage, workflowPlugin, ctx)
                ?: throw IllegalArgumentException("internal csr workflow must be initialised")

        closeActions += csrWorkflow::close

        // Accepts certificate signing requests on the workflow's ENM listener port and hands them
        // to the CSR workflow.
        val doormanSocketServer = DoormanSocketServer(
            serviceConfig.enmListener.port.invoke(),
            csrWorkflow,
            csrStorage,
            nsNetty(serviceConfig.enmListener),
            ctx
        )
        opsLogger.info("Starting Identity Manager socket server on port ${serviceConfig.enmListener.port()}.")
        doormanSocketServer.start()
        closeActions += doormanSocketServer::stop

        // The same `updateInterval` value is passed for both parameters.
        csrWorkflow.startProcessorDemon(
                serviceConfig.updateInterval(),
                serviceConfig.updateInterval()
        )

        // Wraps the CSR workflow so the signer obtains approved requests through it.
        val approvedRequestsRepository = LocalCertificateSigningRequestRepository(csrWorkflow)

        // Start local signer only if one is configured
        config.localSigner?.let { l ->
            val signer = DefaultCertificateSigningRequestSigner(
                            { approvedRequestsRepository },
                            l.crlDistributionUrl.invoke(),
                            validity = certificateSigningRequestSignerValidity,
                            signer = l.getSigner(ctx),
                            ctx = ctx.childContext(childPathName = "signer")
                    )

            // Runs the signer every `signInterval` with the configured timeout, using a backoff of
            // at most 10 minutes. Exceptions from signing are caught and logged inside the task,
            // so they are not rethrown to the scheduler.
            val executorService = scheduleRetryingTask("sign CSRs", l.signInterval(), l.timeout(), ctx, maxBackoffTime = maxBackoffTimeMillis) {
                try {
                    // Keys each approved request by its request id. The lambda never returns null,
                    // so `mapNotNull` keeps every entry. If two entries share an id, `toMap` keeps
                    // the last.
                    signer.signRequests(
                            csrWorkflow
                                    .approvedWorkflowRequests
                                    .mapNotNull {
                                        (it.request as CertificateSigningRequest).requestId to (it.request as CertificateSigningRequest)
                                    }.toMap())
                } catch (ex: Exception) {
                    opsLogger.error("Error occurred when signing CSRs: ${ex.message}", ex)
                }
            }

            // Cancels the scheduled signing when the server closes.
            closeActions += executorService::cancel
        }

        val services = listOf(RegistrationWebService(csrWorkflow, serviceConfig, ctx))

        // Comparing with `true` treats a null setting the same as false, so the reissue service is
        // added only when the setting is explicitly true.
        return if (serviceConfig.allowKeyRotation.data == true) {
            services + ReissueWebService(csrWorkflow, serviceConfig, ctx)
        } else { services }

    }

    /**
     * Starts the shell only when configured. The CSR workflow is required, while the CRR workflow
     * may be null, so the shell also works on an issuance-only setup. The shell's stop command
     * calls this server's `close`.
     */
    private fun startShellIfConfigured() {
        if (config.shouldStartShell()) {
            closeActions += startShell(
                    config.shell!!,
                    IdentityManagerShellCommandsImpl(
                            workflowRegistry.getInternalCsrWorkflow("csrWorkflow")
                                    ?: throw IllegalArgumentException("internal csr workflow must be initialised"),
                            workflowRegistry.getInternalCrrWorkflow("crrWorkflow"),
                            stopServerCallBack = this::close,
                            pluginManager = ApprovalPluginManager.fromPlugins(workflowPlugins)
                    ),
                    IdentityManagerShellCommands::class.java,
                    ctx
            )
        }
    }

    /**
     * Does nothing and returns null when no admin listener is configured. Otherwise an auth
     * service config is required. The admin server gets the verifier and enforcer built for
     * "identity-manager", and the RPC functions built from the current storages, workflows and
     * plugins. It returns the listener config.
     */
    private fun startAdminSocketServer(crlBytesMap: Map<String, ByteArray>?): RuntimeSocketConfig? {
        return config.adminListener?.also { listener ->
            val (verifier, enforcer) = BuildAuthenticationClients.buildAuthenticationClients(
                    config.authServiceConfig!!,
                    "identity-manager"
            )
            // Throws `IllegalArgumentException` while building the RPC list if the registry
            // returns no CSR workflow, so the admin server needs an issuance workflow.
            val adminSocketServer = AdminSocketServer(
                    verifier,
                    enforcer,
                    listener.port.invoke(),
                    nsNetty(listener),
                    ctx,
                    buildRpcFunctions(
                            csrStorage,
                            workflowRegistry.getInternalCsrWorkflow("csrWorkflow")
                                    ?: throw IllegalArgumentException("internal csr workflow must be initialised"),
                            workflowRegistry.getInternalCrrWorkflow("crrWorkflow"),
                            ApprovalPluginManager.fromPlugins(workflowPlugins),
                            crlBytesMap,
                            crrStorage,
                            crlStorage,
                            config.crlIssuer.data,
                            ctx
                    )
            )
            adminSocketServer.start()
            closeActions += adminSocketServer::stop
        }
    }


    /**
     * Sets up the revocation side in the same pattern as the issuance side: plugin, CRR workflow,
     * processor daemon and socket server. With a local signer it also connects a client back to
     * that socket server and periodically asks it for a signed CRL. It returns the CRL web
     * service.
     */
    private fun getRevocationServices(serviceConfig: RuntimeRevocationServiceConfig, crlBytesMap: Map<String, ByteArray>, crlIssuer: String): ENMRestHandler {
        opsLogger.info("""Starting Revocation web service.""")

        val pluginClassName = serviceConfig.plugin.pluginClass() as String

        val workflowPlugin: WorkflowPlugin<CertificateRevocationRequest> = when {
            pluginClassName == ApproveAll::class.qualifiedName -> ApproveAll(PluginLoggerImpl(ctx, "ApproveAll"))
            pluginClassName == IMShellApproval::class.qualifiedName -> IMShellApproval(PluginLoggerImpl(ctx, "IMShellApproval"), serviceConfig.plugin.alias.data)
            else -> createWorkFlowPlugin(serviceConfig.plugin, ServiceName.REVOCATION).uncheckedCast()
        }

        workflowPlugins += workflowPlugin
        // Create new workflow
        // Start socket server to accept certificate revocation requests.
        val crrWorkflowStorage = PersistentCertificateRevocationRequestWorkflowStorage(database, ctx)
        // Registered as "crrWorkflow", the name the shell and admin server look up.
        val crrWorkflow = workflowRegistry.registerInternalCrrWorkflow("crrWorkflow", crrWorkflowStorage, crrStorage, workflowPlugin, ctx)
                ?: throw IllegalArgumentException("internal crr workflow must be initialised")

        closeActions += crrWorkflow::close

        // The CRL cache timeout value is passed for both parameters.
        crrWorkflow.startProcessorDemon(
            serviceConfig.crlCacheTimeout.data,
            serviceConfig.crlCacheTimeout.data
        )

        // Serves revocation requests and CRL retrieval on the revocation ENM listener port, backed
        // by the CRL storage and the CRR workflow.
        val revocationServiceServer = RevocationSocketServer(
                serviceConfig.enmListener.port.invoke(),
                crlStorage,
                crrWorkflow,
                nsNetty(serviceConfig.enmListener).apply {
                    // Reports SSL as enabled exactly when the Netty config has an `sslConfig`.
                    opsLogger.info("Starting revocation service enm listener port:${serviceConfig.enmListener.port.invoke()}, sslEnabled:${sslConfig?.let { "true" } ?: "false"}")
                },
                ctx
        )

        revocationServiceServer.start()
        closeActions += revocationServiceServer::stop

        // Feeds the CRL signer from the CRL storage and CRR workflow for the configured issuer.
        val approvedRevocationRequestsRepository = LocalCertificateRevocationListRepository(crlStorage, crrWorkflow, config.crlIssuer.data)

        // Start local signer only if one is configured
        config.localSigner?.let { l ->

            val crlDistributionUrl = requireNotNull(l.crlDistributionUrl.invoke()) {"`crlDistributionUrl` cannot be null."}

            // The sign interval, in milliseconds, is also passed to the signer as a duration. A
            // missing `crlDistributionUrl` stops startup with `IllegalArgumentException` via
            // `requireNotNull` above.
            val signer = DefaultCertificateRevocationListSigner(
                    { approvedRevocationRequestsRepository },
                    Duration.ofMillis(l.signInterval.invoke()),
                    crlDistributionUrl = crlDistributionUrl,
                    signer = l.getSigner(ctx),
                    ctx = ctx.childContext(childPathName = "signer"))

            opsLogger.info("Revocation client: ${serviceConfig.enmListener.port.invoke()}")
            // The local signer reaches the revocation service through its own socket server. It
            // connects from this host's address to the same listener port, using a client-mode
            // Netty config built from the same listener settings.
            val client = RevocationServiceDirectClient(
                    InetSocketAddress(InetAddress.getLocalHost(), serviceConfig.enmListener.port.invoke()),
                    nsNetty(serviceConfig.enmListener, isClient = true),
                    ctx
            )
            client.connect()

            // Only cancellation, execution, interruption and timeout failures are caught and
            // logged here. Any other exception from `requestSignedCrl` reaches the scheduler.
            val executorService = scheduleRetryingTask("sign CRRs", l.signInterval(), l.timeout(), ctx, maxBackoffTime = maxBackoffTimeMillis) {
                try {
                    requestSignedCrl(client, signer, crlIssuer)
                } catch (ex: CancellationException) {
                    opsLogger.error("Local signer cancelled while interacting with revocation service", ex)
                } catch (ex: ExecutionException) {
                    opsLogger.error("Local signer failed to execute", ex)
                } catch (ex: InterruptedException) {
                    opsLogger.error("Local signer interrupted while interacting with revocation service", ex)
                } catch (ex: TimeoutException) {
                    opsLogger.error("Local signer timed out interacting with revocation service", ex)
                }
            }

            // Both the scheduled task and the client connection are released on close.
            closeActions += executorService::cancel
            closeActions += client::close
        }
        // Serves CRLs from storage and from the preloaded files. The cache timeout is given in
        // milliseconds.
        return CertificateRevocationWebService(
                crlStorage,
                crlBytesMap,
                crrWorkflow,
                ctx,
                Duration.ofMillis(serviceConfig.crlCacheTimeout.invoke())
        )
    }

    /**
     * Requests CRL signing operation by making a client connection to the revocation service.
     * @returns true -> signing completed successfully, false -> a null response was received or the revocation client is not connected.
     */
    internal fun requestSignedCrl(
            client: RevocationServiceDirectClient,
            signer: CertificateRevocationListSigner,
            crlIssuer: String
    ): Boolean {
        // Blocks for up to 5 seconds. If the connection is not ready by then, `get` throws
        // `TimeoutException`, which the scheduled task logs.
        val isClientActive = client.waitForConnection().get(REQUEST_SIGNED_CRL_CONNECTION_TIMEOUT, TimeUnit.SECONDS)
        return if (isClientActive) {
            // Retrieve the approved revocation requests and the current CRL, otherwise return false.
            val approved: ApprovedCertificateRevocationRequestsResponseMessage? = client.approvedCertificateRevocationRequests().getWithTimeout(client.config.timeout)
            val crl: CrlRetrievalResponseMessage? = client.crlRetrieval(crlIssuer).getWithTimeout()

            when {
                approved == null -> {
                    opsLogger.error("Null response for approved CRRs retrieval request")
                    false
                }
                crl == null -> {
                    opsLogger.error("Null response for approved CRL retrieval request")
                    false
                }
                else -> {
                    // Signs a new CRL for the issuer from the approved requests and the current
                    // CRL. A false result is returned only on the three error paths and is not
                    // otherwise acted on by the scheduled task.
                    signer.createSignedCRL(approved.data, crl.crl, crlIssuer = crlIssuer)
                    true
                }
            }
        } else {
            opsLogger.error("Local signer currently not connected to revocation service")
            false
        }
    }

    companion object {

        // Validity of certificates issued by the CSR signer: 3650 days.
        private val certificateSigningRequestSignerValidity = 3650.days

        /**
         * 10 minutes, which is 600000 milliseconds, caps the retry backoff for both local signers.
         */
        private val maxBackoffTimeMillis = 10.minutes.toMillis()

        // The maximum time in seconds we will wait for the client to connect when requesting signing CRL.
        private const val REQUEST_SIGNED_CRL_CONNECTION_TIMEOUT = 5L

        /**
         * Lists the RPC functions the admin socket server exposes. `crrWorkflow` and `crlBytesMap`
         * are null when no revocation workflow is configured, and they are passed as-is to the
         * revocation and CRL functions.
         */
        fun buildRpcFunctions(
                csrStorage: CertificateSigningRequestStorage,
                csrWorkflow: InternalCsrWorkflow,
                crrWorkflow: InternalCrrWorkflow?,
                approvalPluginManager: ApprovalPluginManager,
                crlBytesMap: Map<String, ByteArray>?,
                crrStorage: CertificateRevocationRequestStorage,
                revocationListStorage: CertificateRevocationListStorage,
                crlIssuer: String,
                ctx: LoggingContext
        ): List<RpcFunction<*>> {
            return listOf(
                    GetAllSupportedIdentityManagerVersionsV1(),
                    GetApprovalPluginsV1(approvalPluginManager),
                    GetApprovedCertificateRevocationRequestsV1(crrWorkflow),
                    GetApprovedCertificateSigningRequestsV1(csrWorkflow),
                    GetCertificateRevocationListV1(revocationListStorage, crlBytesMap),
                    GetCertificateRevocationListIssuersV1(crlBytesMap, crlIssuer),
                    GetCertificateRevocationRequestsWaitingApprovalV1(crrWorkflow),
                    GetCertificateSigningRequestsWaitingApprovalV1(csrWorkflow),
                    GetCertificatePathV1(csrStorage),
                    SubmitCertificateRevocationRequestWithLegalNameV1(crrWorkflow),
                    SubmitCertificateRevocationRequestWithRequestIdV1(crrWorkflow),
                    SubmitCertificateRevocationRequestWithSerialV1(crrWorkflow),
                    GetAllCertificateSigningRequestsV1(csrWorkflow, csrStorage, ctx),
                    GetAllCertificateRevocationRequestsV1(crrStorage, crrWorkflow, ctx)
            )
        }
    }
}
