/*
 * Runs Corda's schema migration startup check for the given schemas and rethrows its
 * outstanding-changes exception as the local type with rewritten advice.
 */
package com.r3.cordacrossports

import javax.sql.DataSource

import net.corda.core.schemas.MappedSchema
import net.corda.nodeapi.internal.persistence.DatabaseConfig
import net.corda.nodeapi.internal.persistence.SchemaMigration

fun checkOrMigrateDatabase(schemas: Set<MappedSchema>, dataSource: DataSource, databaseConfig: DatabaseConfig) {
        try {
            // Only the outstanding-changes exception is translated; any other exception passes
            // through unchanged.
            SchemaMigration(schemas, dataSource, databaseConfig, currentDirectory = null).nodeStartup(false, false)
        } catch (e: net.corda.nodeapi.internal.persistence.OutstandingDatabaseChangesException) {
            throw OutstandingDatabaseChangesException(e)
        }
    }
