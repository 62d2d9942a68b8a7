package com.r3.enm.services.zone

import com.r3.corda.networkmanage.common.ENMService
import com.r3.corda.networkmanage.common.migration.MigrationManager
import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.admin.api.Request
import com.r3.enm.admin.api.RpcFunction
import com.r3.enm.admin.server.AdminSocketServer
import com.r3.enm.admin.server.BuildAuthenticationClients
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeRemoteAuthServiceConfig
import com.r3.enm.nsconfig.runtime.RuntimeSocketConfig
import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig
import com.r3.enm.nsconfig.user.UserRemoteAuthServiceConfig
import com.r3.enm.nspersistence.NetworkManagementSchemaServices
import com.r3.enm.nspersistence.configureDatabase
import com.r3.enm.nspersistence.impl.PersistentZoneStorage
import com.r3.enm.nspersistence.migration.MigrationType
import com.r3.enm.nsutils.nsNetty
import com.r3.enm.services.zone.protocol.server.CreateSubzoneV1
import com.r3.enm.services.zone.protocol.server.GetAllSubzonesV1
import com.r3.enm.services.zone.protocol.server.GetAllSupportedZoneServiceVersionsV1
import com.r3.enm.services.zone.protocol.server.GetIdentityManagerConfigAndStatusV1
import com.r3.enm.services.zone.protocol.server.GetIdentityManagerConfigV1
import com.r3.enm.services.zone.protocol.server.GetNetworkMapConfigAndStatusV1
import com.r3.enm.services.zone.protocol.server.GetNetworkMapConfigV1
import com.r3.enm.services.zone.protocol.server.GetServicesAddressesV1
import com.r3.enm.services.zone.protocol.server.GetSignerConfigAndStatusV1
import com.r3.enm.services.zone.protocol.server.GetSignerConfigV1
import com.r3.enm.services.zone.protocol.server.GetSubzoneLabelDataV1
import com.r3.enm.services.zone.protocol.server.GetSubzoneNetworkParametersV1
import com.r3.enm.services.zone.protocol.server.UpdateCaSmrAddressV1
import com.r3.enm.services.zone.protocol.server.UpdateIdentityManagerAddressV1
import com.r3.enm.services.zone.protocol.server.UpdateIdentityManagerConfigurationV1
import com.r3.enm.services.zone.protocol.server.UpdateNetworkMapConfigV1
import com.r3.enm.services.zone.protocol.server.UpdateNonCaSmrAddressV1
import com.r3.enm.services.zone.protocol.server.UpdateSignerAddressV1
import com.r3.enm.services.zone.protocol.server.UpdateSignerConfigV1
import com.r3.enm.services.zone.protocol.server.UpdateSubzoneAddressV1
import com.r3.enm.services.zone.protocol.server.UpdateSubzoneLabelDataV1
import com.r3.enm.services.zone.protocol.server.UpdateSubzoneNetworkParametersV1
import com.r3.enm.services.zone.protocol.server.ZoneSocketServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import net.corda.core.schemas.MappedSchema

/**
 * Serves the zone over two sockets: the ENM listener and an authenticated admin RPC listener. The
 * database is opened only when start() first needs it, and each started resource adds its own
 * close action.
 */
class ZoneService(private val databaseConfig: RuntimeENMDBConfig,
                  private val enmListenerConfig: RuntimeSocketConfig,
                  private val adminListenerConfig: RuntimeSocketConfig,
                  private val userAuthServiceConfig: UserRemoteAuthServiceConfig,
                  private val runtimeAuthServiceConfig: RuntimeRemoteAuthServiceConfig,
                 _ctx: LoggingContext): ENMService("Zone Service", _ctx) {

    /**
     * Needs no service instance, so the function list can be built from any storage and context.
     */
    companion object {
        /** Build all of the RPC functions to be served by the ENM [AdminSocketServer] */
        fun buildRpcFunctions(zoneStorage: PersistentZoneStorage,
                              authServiceAddress: InetSocketAddress?,
                              ctx: LoggingContext): List<RpcFunction<out Request>> {
            // Every function shares the one zoneStorage; each call builds new function instances.
            // The version query is the only entry that needs no storage.
            return listOf(
                    // Subzone management
                    CreateSubzoneV1(zoneStorage, ctx),

                    // Subzone information
                    GetAllSupportedZoneServiceVersionsV1(),
                    GetAllSubzonesV1(zoneStorage),
                    GetIdentityManagerConfigV1(zoneStorage),
                    GetIdentityManagerConfigAndStatusV1(zoneStorage),
                    GetNetworkMapConfigV1(zoneStorage),
                    GetNetworkMapConfigAndStatusV1(zoneStorage),
                    GetServicesAddressesV1(authServiceAddress, zoneStorage),
                    GetSignerConfigV1(zoneStorage, ctx),
                    GetSignerConfigAndStatusV1(zoneStorage),
                    GetSubzoneLabelDataV1(zoneStorage),
                    GetSubzoneNetworkParametersV1(zoneStorage),

                    // Subzone updates
                    UpdateIdentityManagerAddressV1(zoneStorage),
                    UpdateIdentityManagerConfigurationV1(zoneStorage, ctx),
                    UpdateNetworkMapConfigV1(zoneStorage, ctx),
                    UpdateSignerAddressV1(zoneStorage),
                    UpdateSignerConfigV1(zoneStorage, ctx),
                    UpdateSubzoneAddressV1(zoneStorage),
                    UpdateSubzoneLabelDataV1(zoneStorage),
                    UpdateSubzoneNetworkParametersV1(zoneStorage, ctx),
                    UpdateCaSmrAddressV1(zoneStorage),
                    UpdateNonCaSmrAddressV1(zoneStorage)
            )
        }
    }

    // === Internal Tracking ===

    /** Used by the ENM Migration Manager */
    private val migrationType = MigrationType.ZONE

    /** Used as a shutdown controller */
    private val shutdownListener = CountDownLatch(1)

    // === Components ===

    /** We only want to start the database if the service is started, hence this is called using a lazy property */
    private val database by lazy { configureDatabasePersistence(databaseConfig.runMigration()) }

    /** We only want to start the database off if the service is started, hence this is called using a lazy property */
    private val persistentZoneStorage by lazy {
        // Reading this property first also forces the lazy database, so schema setup and migration
        // validation happen on first use of the storage, not when the service is built.
        PersistentZoneStorage(
                database,
                userAuthServiceConfig,
                ctx.subContext("Persistence"))
    }

    // === ENM Overrides ===

    override val schemas: Set<MappedSchema> = setOf(NetworkManagementSchemaServices.ZoneServiceSchemaV1)

    // === Methods ===

    override fun start() {

        // Shutting this service down
        closeActions += { shutdownListener.countDown() }

        // Starting ENM Listener
        startENMListener(enmListenerConfig)

        // Starting Admin service
        startAdminService(adminListenerConfig, runtimeAuthServiceConfig, persistentZoneStorage)

        // Setting up the shutdown listener
        initialiseShutdownListener()

        // Done
        ctx.withLoggers(consoleLogger, opsLogger).forEach { it.info {
            "Successfully started Zone Service with admin " +
                    "listener on port: ${adminListenerConfig.port()} with ENM listener on port: ${enmListenerConfig.port()}" }}
    }

    /**
     * Building ZoneSocketServer is the first read of persistentZoneStorage in start(), so a bad
     * database config or failed migration check fails here, before either socket is opened.
     */
    private fun startENMListener(listenerConfig: RuntimeSocketConfig) {

        // Control logging on the service.
        opsLogger.info { "Starting Zone ENM Listener service" }

        // Building the service
        val socketServer = ZoneSocketServer(
                listenerConfig.port(),
                listenerConfig.nsNetty(),
                persistentZoneStorage,
                ctx.subContext("Zone ENM Listener"))

        // Start the Socket Server
        socketServer.start()
        // The stop action is only added after start() returns, so a server that failed to start is
        // never asked to stop.
        closeActions += { socketServer.stop() }
    }

    private fun startAdminService(listenerConfig: RuntimeSocketConfig,
                                  authServiceConfig: RuntimeRemoteAuthServiceConfig,
                                  persistentZoneStorage: PersistentZoneStorage) {

        // Identity verification and policy enforcement both come from the remote auth service,
        // with clients built under the "zone" name.
        opsLogger.info("Starting Admin ENM service.")
        // This address is only used by GetServicesAddressesV1, which accepts it as nullable.
        val authServiceAddress = authServiceConfig.address

        // Authentication Service Clients
        val (identityVerifier, policyEnforcer) = BuildAuthenticationClients.buildAuthenticationClients(authServiceConfig, "zone")

        // Building the RPC functions
        val rpcFunctions = buildRpcFunctions(persistentZoneStorage, authServiceAddress, ctx)

        // Initialise the ENM Admin Service
        val adminServer = AdminSocketServer(
                identityVerifier,
                policyEnforcer,
                listenerConfig.port(),
                listenerConfig.nsNetty(),
                ctx.subContext("Admin ENM Listener"),
                rpcFunctions)

        // Start the Admin Server
        adminServer.start()
        // As with the ENM listener, stop is only registered once the admin server has started.
        closeActions += { adminServer.stop() }
    }

    /**
     * The migration manager gets the inverse of runMigration. Persistence is only added to
     * closeActions once validation has returned.
     */
    private fun configureDatabasePersistence(runMigration: Boolean): CordaPersistence {

        // Setting up the database to be used
        val persistence = databaseConfig.toDataSourceProperties().configureDatabase(
                databaseConfig,
                schemas,
                ctx)

        // Now we're ready to check the status of the migration and ensure that it is up to date.
        MigrationManager(migrationType, persistence, ctx).validate(!runMigration)

        // Adding close actions
        closeActions += { persistence.close() }

        // All done
        return persistence
    }

    /**
     * We create a listener used to stop the Zone service cleanly
     */
    private fun initialiseShutdownListener() {

        // Creating an executor service that will be used to run the Shutdown Listener
        val service = Executors.newSingleThreadScheduledExecutor()

        // Submit it
        service.submit(Runnable { shutdownListener.await() })
        // shutdown() does not interrupt the waiting task; that thread ends only once the latch is
        // counted down by the close action added at the top of start().
        closeActions += { service.shutdown() }
    }
}
