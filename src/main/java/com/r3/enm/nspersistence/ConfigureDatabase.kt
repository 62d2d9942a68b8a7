package com.r3.enm.nspersistence

import com.r3.cordacrossports.CordaPersistence
import com.r3.cordacrossports.checkOrMigrateDatabase
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig
import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import net.corda.core.schemas.MappedSchema
import java.util.Properties

/**
 * Opens the service's database: a connection pool from [props] (with the JDBC driver jar if one is
 * configured), the schemas created or updated by their changelogs when `runMigration` is set (and
 * refused while changes are pending when it is not), and a [CordaPersistence] over them.
 */
fun configureDatabase(props: Properties, dbConfig: RuntimeENMDBConfig, schemas: Set<MappedSchema>, ctx: LoggingContext): CordaPersistence {
    val allSchemas = schemas + NetworkManagementSchemaServices.MigrationSchemaV1
    val dataSource = withDriverClassLoader(dbConfig, ctx) { HikariDataSource(HikariConfig(props)) }
    try {
        checkOrMigrateDatabase(allSchemas, dataSource, dbConfig.asDatabaseConfig())
    } catch (e: Exception) {
        dataSource.close()
        throw e
    }
    return CordaPersistence(dataSource, allSchemas, dbConfig.transactionIsolationLevel(), dbConfig.hibernateDialect.data)
}

/**
 * The Network Map's database.
 */
fun configureNetworkMapDatabase(props: Properties, dbConfig: RuntimeENMDBConfig, ctx: LoggingContext): CordaPersistence =
        configureDatabase(props, dbConfig, setOf(NetworkManagementSchemaServices.NetworkMapSchemaV1), ctx)

private fun <T> withDriverClassLoader(dbConfig: RuntimeENMDBConfig, ctx: LoggingContext, block: () -> T): T {
    if (dbConfig.jdbcDriver.data == null) return block()
    val thread = Thread.currentThread()
    val previous = thread.contextClassLoader
    thread.contextClassLoader = dbConfig.loadAndRegister(ctx)
    try {
        return block()
    } finally {
        thread.contextClassLoader = previous
    }
}
