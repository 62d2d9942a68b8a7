/*
 * Assembles and runs the network map server on top of NetworkManagementServer. Reading services
 * for the first time reads the current parameters, optionally connects a caching revocation
 * client, and starts the node-facing socket server. It then puts cache wrappers in front of two
 * REST protocols and, depending on config, starts an admin RPC server, a periodic local signer and
 * a shell. Each component that is started or connected registers a stop, close or cancel action in
 * the inherited closeActions, so shutdown depends on those actions being run. The companion's
 * buildRpcFunctions needs no instance and only wires storages and handlers into the admin RPC
 * list.
 */
package com.r3.enm.services.networkmap

import com.r3.corda.networkmanage.common.signer.networkmap.DefaultNetworkMapSigner
import com.r3.corda.networkmanage.common.signer.networkparameters.DefaultNetworkParametersSigner
import com.r3.corda.networkmanage.common.utils.scheduleRetryingTask
import com.r3.enm.admin.api.Request
import com.r3.enm.admin.api.RpcFunction
import com.r3.enm.admin.server.AdminSocketServer
import com.r3.enm.admin.server.BuildAuthenticationClients
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.runtime.RuntimeLocalSignerConfig
import com.r3.enm.nsconfig.runtime.RuntimeNetworkMapConfig
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nslocalsigner.getSigner
import com.r3.enm.nspersistence.NetworkManagementSchemaServices
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.nspersistence.NodeInfoStorage
import com.r3.enm.nspersistence.impl.PersistentNetworkMapStorage
import com.r3.enm.nspersistence.impl.PersistentNodeInfoStorage
import com.r3.enm.nspersistence.migration.MigrationType
import com.r3.enm.nsrepository.NetworkMapBuilder
import com.r3.enm.nsrepository.NetworkParametersRetriever
import com.r3.enm.nsrepository.NodeInfoRetriever
import com.r3.enm.nsrepository.local.LocalNetworkMapRepository
import com.r3.enm.nsshell.ShellRenderer
import com.r3.enm.nsshell.startShell
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.nswebservice.ENMRestHandler
import com.r3.enm.services.NetworkManagementServer
import com.r3.enm.services.identitymanager.DebugCmdLineOptions
import com.r3.enm.services.identitymanager.NetworkParametersUpdateHandler
import com.r3.enm.services.networkmap.healthcheck.NetworkMapClientHealthChecker
import com.r3.enm.services.networkmap.protocol.server.AdvertiseNetworkParametersUpdateV1
import com.r3.enm.services.networkmap.protocol.server.CancelNetworkParametersUpdateV1
import com.r3.enm.services.networkmap.protocol.server.ExecuteNetworkParametersUpdateV1
import com.r3.enm.services.networkmap.protocol.server.GetAllSupportedNetworkMapVersionsV1
import com.r3.enm.services.networkmap.protocol.server.GetNetworkMapV1
import com.r3.enm.services.networkmap.protocol.server.GetNetworkParametersUpdateAcceptanceInfoV1
import com.r3.enm.services.networkmap.protocol.server.GetNetworkParametersUpdateV1
import com.r3.enm.services.networkmap.protocol.server.GetNetworkParametersV1
import com.r3.enm.services.networkmap.protocol.server.GetNodeInfosV1
import com.r3.enm.services.networkmap.protocol.server.NetworkMapSocketServer
import com.r3.enm.services.networkmap.protocol.server.UploadNodeInfoFileV1
import com.r3.enm.services.networkmap.shell.NetworkMapShellCommands
import com.r3.enm.services.networkmap.shell.NetworkMapShellCommandsImpl
import com.r3.enm.services.networkmap.webservice.NetworkMapRESTProtocol
import com.r3.enm.services.networkmap.webservice.NetworkMapRESTUserProtocol
import com.r3.enm.services.networkmap.webservice.storagewrappers.NetworkMapStorageCacheWrapper
import com.r3.enm.services.networkmap.webservice.storagewrappers.NodeInfoStorageCacheWrapper
import com.r3.enm.servicesclients.revocation.RevocationServiceCachingWrapper
import com.r3.enm.servicesclients.revocation.RevocationServiceClient
import io.netty.util.concurrent.Future
import io.netty.util.concurrent.GenericFutureListener
import java.io.File

/**
 * The config context's working directory, turned into a canonical file, is the directory passed to
 * the node-info upload RPC. The command-line options and logging context go straight to the base
 * class.
 */
class NetworkMapService(
    private val advertiseParametersUpdateProperties: AdvertiseParametersUpdateProperties,
    override val config: RuntimeNetworkMapConfig,
    cmdLineParams: DebugCmdLineOptions,
    private val configContext: ConfigContext,
    loggingContext: LoggingContext
) : NetworkManagementServer(cmdLineParams, loggingContext) {
    /**
     * Fixed to NETWORK_MAP, so the base server runs only the network map migration set for this
     * service.
     */
    override val migrationType: MigrationType get() = MigrationType.NETWORK_MAP

    /**
     * Holds just the network map schema, version 1; the set is mutable, so code with access to
     * schemas can add to it.
     */
    override val schemas = mutableSetOf(NetworkManagementSchemaServices.NetworkMapSchemaV1)

    /**
     * Both storages use the inherited database and share a "Persistence" sub-context; being lazy,
     * each is created on its first use inside services or startLocalSigner, not at construction.
     */
    private val networkMapStorage by lazy { PersistentNetworkMapStorage(this.database, this.ctx.subContext("Persistence")) }
    private val nodeInfoStorage by lazy { PersistentNodeInfoStorage(this.database, this.ctx.subContext("Persistence")) }

    /**
     * Built once, on first read: building it starts the socket server, admin server, signer task
     * and shell, and adds their close actions.
     */
    override val services: List<ENMRestHandler> by lazy {
        // The current parameters are preferred, and the latest are used only when there are no
        // current ones; when both are null, startup still goes ahead and only logs a warning.
        val curNetworkParameters = (networkMapStorage.getCurrentNetworkParameters() ?: networkMapStorage.getLatestNetworkParameters())?.networkParameters
        if (curNetworkParameters == null) {
            opsLogger.warn { "Starting Network Map web service with no initial parameters." }
        } else {
            opsLogger.info(
                """Starting Network Map web service with:
                    |minimum platform version: ${config.versionInfoValidation.minimumPlatformVersion()},
                    |newPKIOnly: ${config.versionInfoValidation.newPKIOnly()},
                    |network parameters: $curNetworkParameters,
                    |and the EZM listening service on port: ${config.enmListener.port()}.""".trimMargin()
            )
        }

        // The revocation client exists only when checkRevocation() is true; otherwise it is null
        // here and that null is handed to the node-info retriever and the local signer
        // repositories.
        val revocationClient = if (config.checkRevocation()) {
            // With revocation checking on but no revocation section configured, this throws
            // IllegalArgumentException and the services initialiser fails.
            val revocationConfig = requireNotNull(config.revocation)
            RevocationServiceCachingWrapper(
                revocationConfig.address,
                revocationConfig.nsNetty(useSSL = true),
                ctx,
                defaultIssuer = config.crlIssuer.data
            ).also { revocationClient ->
                // connect up front and log the outcome of the first connection
                revocationClient.connect().addListener(GenericFutureListener<Future<in Void>> {
                    // The listener runs once the connect future completes; a failed first
                    // connection is only logged as false and does not stop startup.
                    revocationClient.opsLogger.info("Revocation Service Client - Initial Connection Status:\"${it.isSuccess}\"")
                })
                // The close action is registered whether or not the first connection succeeds.
                closeActions.add(revocationClient::close)
            }
        } else null

        // A single retriever is shared by the socket server and the NetworkMapBuilder, so both
        // read node infos through the same storage and revocation client.
        val storageNodeInfoRetriever = NodeInfoRetriever(
            networkMapStorage,
            config.crlIssuer.data,
            revocationClient,
            ctx
        )

        // The socket server works on the raw storage, not the cache wrappers, and is started
        // straight away as part of building services.
        NetworkMapSocketServer(
            config.enmListener.port().toInt(),
            this.networkMapStorage,
            storageNodeInfoRetriever,
            NetworkParametersRetriever(this.networkMapStorage, this.ctx),
            NetworkMapBuilder(networkMapStorage, storageNodeInfoRetriever, ctx),
            ctx,
            config.enmListener.nsNetty()
        ).apply {
            start()
            // Registered only after start() returns, so a failed start leaves no stop action for
            // this server.
            closeActions.add { stop() }
        }

        // The publisher writes to the raw node-info storage rather than to the cached wrapper used
        // by the REST protocols.
        val nodeInfoPublisher = NodeInfoPublisher(nodeInfoStorage, ctx)
        val networkMapStorageWrapper = NetworkMapStorageCacheWrapper(networkMapStorage, config, openCtx = ctx)
        // The node-info wrapper is given the network map wrapper, so both REST protocols and the
        // refresh callback share one network map cache instance.
        val nodeInfoStorageWrapper = NodeInfoStorageCacheWrapper(
                storageWrapper = networkMapStorageWrapper,
                nodeInfoStorage = nodeInfoStorage,
                config = this.config,
                ctx = ctx
        )
        val networkMapRESTProtocol = NetworkMapRESTProtocol(
                nodeInfoStorage = nodeInfoStorageWrapper,
                networkMapStorage = networkMapStorageWrapper,
                config = config,
                nodeInfoPublisher = nodeInfoPublisher,
                ctx = ctx
        )
        val networkMapRESTUserProtocol = NetworkMapRESTUserProtocol(
                nodeInfoStorageWrapper = nodeInfoStorageWrapper,
                networkMapStorageWrapper = networkMapStorageWrapper,
                ctx = ctx
        )

        // Callbacks that refresh the cached network map.
        val refreshNetworkMapCacheMethods: List<() -> Unit> = listOf { networkMapStorageWrapper.refreshNetworkMapCache() }

        // Runs only when an admin listener is configured; in that case authServiceConfig and
        // authObjectId() must be set, or the !! operators throw NullPointerException.
        config.adminListener?.let { adminListener ->
            val (identityVerifier, policyEnforcer) = BuildAuthenticationClients.buildAuthenticationClients(config.authServiceConfig!!, "network-map", config.authObjectId())
            AdminSocketServer(
                identityVerifier,
                policyEnforcer,
                adminListener.port().toInt(),
                adminListener.nsNetty(),
                ctx,
                buildRpcFunctions(
                    networkMapStorage = this.networkMapStorage,
                    nodeInfoStorage = this.nodeInfoStorage,
                    fileDirectory = configContext.workingDirectory.toFile().canonicalFile,
                    advertiseParametersUpdateProperties = advertiseParametersUpdateProperties,
                    paramsUpdateHandler = NetworkParametersUpdateHandler(networkMapStorage = networkMapStorage, ctx = ctx),
                    identityManagerLocation = config.identityManager,
                    refreshNetworkMapCacheMethods = refreshNetworkMapCacheMethods,
                    subzoneObjId = config.authObjectId()!!,
                    configContext = configContext,
                    ctx = ctx
                )
            ).also {
                // Started before its stop is registered, as with the socket server.
                it.start()
                closeActions.add(it::stop)
            }
        }

        // Signing happens only when a local signer is configured; without one, nothing in this
        // class signs parameters or maps.
        config.localSigner?.let { signer ->
            startLocalSigner(revocationClient, signer)
        }

        // The shell gets ::close as its shutdown task, so a shell command can run every registered
        // close action; the value returned by startShell is itself registered as a close action.
        if (config.shouldStartShell()) {
            closeActions.add(
                    startShell(
                            shellConfig = config.shell!!,
                            commands = NetworkMapShellCommandsImpl(
                                    networkMapStorage = networkMapStorage,
                                    nodeInfoStorage = nodeInfoStorage,
                                    clientHealthChecker = NetworkMapClientHealthChecker.fromConfig(config, ctx),
                                    networkParametersUpdateHandler = NetworkParametersUpdateHandler(networkMapStorage = networkMapStorage, ctx = ctx, renderer = ShellRenderer),
                                    refreshNetworkMapCacheMethods = refreshNetworkMapCacheMethods,
                                    identityManagerLocation = config.identityManager,
                                    configContext = configContext,
                                    ctx = ctx,
                                    shutdownTask = ::close
                            ),
                            commandInterfaceClass = NetworkMapShellCommands::class.java,
                            ctx = ctx
                    )
            )
        }
        // Only these two handlers are the lazy value; every other component built above is reached
        // just through its registered close action.
        listOf(networkMapRESTProtocol, networkMapRESTUserProtocol)
    }

    /**
     * Starts the local signers for the network parameters and the network map on a retrying task
     * and registers the task's cancellation as a close action.
     */
    private fun startLocalSigner(revocationClient: RevocationServiceClient?, signer: RuntimeLocalSignerConfig) {
        // Each signer has its own child logging context and its own repository, and both
        // repositories read from the same network map storage.
        val netParamCtx = ctx.childContext(childPathName = "net-param-signer")
        val netParamSignerRepository = LocalNetworkMapRepository(
            networkMapStorage,
            config.crlIssuer.data,
            revocationClient,
            netParamCtx
        )
        val netMapCtx = ctx.childContext(childPathName = "net-map-signer")
        val netMapSignerRepository = LocalNetworkMapRepository(
            networkMapStorage,
            config.crlIssuer.data,
            revocationClient,
            netMapCtx
        )

        // One signer is built from the config and used for both network parameters and network map
        // signing.
        val localSigner = signer.getSigner(ctx)

        val networkParametersSigner = DefaultNetworkParametersSigner({ netParamSignerRepository }, localSigner, netParamCtx)
        val networkMapSigner = DefaultNetworkMapSigner({ netMapSignerRepository }, localSigner, netMapCtx)

        // Each run signs any unsigned network parameters first and then any unsigned network map,
        // using the configured interval and timeout; when neither exists, the run does nothing.
        scheduleRetryingTask(
            "sign Network Parameters and Map",
            signer.signInterval().toLong(),
            signer.timeout().toLong(),
            ctx,
            16,
            transaction = { ->
                netParamSignerRepository.getLatestUnsignedNetworkParameters()?.let {
                    // Runs only when the repository returns non-null latest unsigned parameters.
                    networkParametersSigner.signAndPersist(it)
                }
                netMapSignerRepository.getLatestUnsignedNetworkMap()?.let {
                    // Runs only when there is a latest unsigned network map; that is checked after
                    // the parameters step, within the same run.
                    networkMapSigner.signAndPersist(it)
                }
            }
        ).also {
            // Cancelling the scheduled task on close stops further signing runs.
            closeActions.add(it::cancel)
        }
    }

    companion object {
        /**
         * Returns ten handlers in a fixed order. Every handler except
         * GetAllSupportedNetworkMapVersionsV1 gets subzoneObjId. The advertise, cancel and execute
         * updates share one paramsUpdateHandler and receive the cache refresh callbacks. The read
         * handlers query the raw storages passed in, not cache wrappers.
         */
        fun buildRpcFunctions(
            networkMapStorage: NetworkMapStorage,
            nodeInfoStorage: NodeInfoStorage,
            identityManagerLocation: RuntimeRemoteENMServiceConfig,
            advertiseParametersUpdateProperties: AdvertiseParametersUpdateProperties,
            paramsUpdateHandler: NetworkParametersUpdateHandler,
            refreshNetworkMapCacheMethods: List<() -> Unit>,
            fileDirectory: File,
            subzoneObjId: String,
            configContext: ConfigContext,
            ctx: LoggingContext): List<RpcFunction<out Request>> = listOf(
            GetAllSupportedNetworkMapVersionsV1(),
            AdvertiseNetworkParametersUpdateV1(
                advertiseParametersUpdateProperties,
                paramsUpdateHandler,
                identityManagerLocation,
                refreshNetworkMapCacheMethods,
                subzoneObjId,
                configContext,
                ctx
            ),
            CancelNetworkParametersUpdateV1(paramsUpdateHandler, refreshNetworkMapCacheMethods, subzoneObjId),
            ExecuteNetworkParametersUpdateV1(paramsUpdateHandler, refreshNetworkMapCacheMethods, subzoneObjId),
            GetNetworkMapV1(networkMapStorage, subzoneObjId),
            GetNetworkParametersV1(networkMapStorage, subzoneObjId),
            GetNetworkParametersUpdateV1(networkMapStorage, subzoneObjId),
            GetNetworkParametersUpdateAcceptanceInfoV1(nodeInfoStorage, subzoneObjId),
            GetNodeInfosV1(networkMapStorage, subzoneObjId),
            UploadNodeInfoFileV1(fileDirectory, subzoneObjId)
        )
    }
}
