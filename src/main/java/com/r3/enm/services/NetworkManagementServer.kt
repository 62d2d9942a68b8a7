/*
 * Runs a web server over the REST handlers a subclass supplies, plus a monitoring endpoint. The
 * database is opened lazily and checked by the migration manager. start reads services once,
 * requires at least one, binds to the configured address and records the bound host and port. The
 * server and database add their close calls to closeActions.
 */
package com.r3.enm.services

import com.r3.corda.networkmanage.common.ENMService
import com.r3.corda.networkmanage.common.migration.MigrationManager
import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeServiceConfig
import com.r3.enm.nspersistence.configureDatabase
import com.r3.enm.nspersistence.migration.MigrationType
import com.r3.enm.nswebservice.ENMRestHandler
import com.r3.enm.nswebservice.MonitoringWebService
import com.r3.enm.nswebservice.NetworkManagementServerStatus
import com.r3.enm.nswebservice.NetworkManagementWebServer
import com.r3.enm.services.identitymanager.DebugCmdLineOptions

import net.corda.core.utilities.NetworkHostAndPort

abstract class NetworkManagementServer(cmdLineParams: DebugCmdLineOptions, override val ctx: LoggingContext) : ENMService("Network Management server", ctx) {

    protected abstract val config: RuntimeServiceConfig

    abstract val migrationType: MigrationType

    /**
     * Built on first access, not during construction, so the subclass's config and migrationType
     * have been set by then.
     */
    val database: CordaPersistence by lazy {
        configureDatabasePersistence(cmdLineParams.ignoreMigration)
    }

    abstract val services: List<ENMRestHandler>

    private lateinit var _hostAndPort: NetworkHostAndPort

    /**
     * Reading this before start has run throws UninitializedPropertyAccessException, because the
     * lateinit backing field is only set in start.
     */
    val hostAndPort: NetworkHostAndPort
        get() = _hostAndPort

    override fun start() {
        // Read once: building the services starts their socket servers.
        val handlers = services
        require(handlers.isNotEmpty()) { "No service created, please provide at least one service configuration." }
        val port = config.address()
        val server = NetworkManagementWebServer(port, ctx,
                *handlers.toTypedArray(), MonitoringWebService(NetworkManagementServerStatus()))
        server.start()
        closeActions += server::close
        // Taken from the running server, so it holds the address it actually bound to.
        _hostAndPort = server.hostAndPort
    }

    private fun configureDatabasePersistence(ignoreMigration: Boolean): CordaPersistence {
        val persistence = configureDatabase(config.database.toDataSourceProperties(), config.database, schemas, ctx)
        MigrationManager(migrationType, persistence, ctx).validate(ignoreMigration)
        closeActions += persistence::close
        return persistence
    }
}
