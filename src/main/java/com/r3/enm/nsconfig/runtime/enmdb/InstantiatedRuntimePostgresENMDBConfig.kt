/*
 * Builds data-source properties for a Postgres-backed configuration. Every parameter is handed
 * unchanged to RuntimeENMDBConfig, and toDataSourceProperties returns the base properties with
 * autoCommit switched off.
 */
package com.r3.enm.nsconfig.runtime.enmdb

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.user.UserENMDBConfig
import java.util.Properties
import net.corda.nodeapi.internal.persistence.SchemaInitializationType
import net.corda.nodeapi.internal.persistence.TransactionIsolationLevel

/**
 * Construction only forwards arguments and performs no validation of its own. When
 * userAdditionalProperties is omitted, it defaults to a wrapper over a fresh empty Properties.
 */
class InstantiatedRuntimePostgresENMDBConfig(
        userConfig: UserENMDBConfig,
        driverClassName: AbstractPrimWrapper<String>,
        url: AbstractPrimWrapper<String>,
        user: AbstractPrimWrapper<String>,
        password: AbstractPrimWrapper<String>,
        runMigration: AbstractPrimWrapper<Boolean>,
        initialiseSchema: AbstractPrimWrapper<Boolean>,
        initialiseAppSchema: AbstractPrimWrapper<out SchemaInitializationType>,
        transactionIsolationLevel: AbstractPrimWrapper<out TransactionIsolationLevel>,
        schema: AbstractPrimWrapper<String>,
        exportHibernateJMXStatistics: AbstractPrimWrapper<Boolean>,
        hibernateDialect: AbstractPrimWrapper<String>,
        mappedSchemaCacheSize: AbstractPrimWrapper<Long>,
        jdbcDriver: AbstractPrimWrapper<String>,
        userAdditionalProperties: AbstractPrimWrapper<out Properties> = PrimWrapper.defaultTo(Properties())
) : RuntimeENMDBConfig(
        userConfig = userConfig,
        driverClassName = driverClassName,
        url = url,
        user = user,
        password = password,
        runMigration = runMigration,
        initialiseSchema = initialiseSchema,
        initialiseAppSchema = initialiseAppSchema,
        transactionIsolationLevel = transactionIsolationLevel,
        schema = schema,
        exportHibernateJMXStatistics = exportHibernateJMXStatistics,
        hibernateDialect = hibernateDialect,
        mappedSchemaCacheSize = mappedSchemaCacheSize,
        jdbcDriver = jdbcDriver,
        userAdditionalProperties = userAdditionalProperties
) {

    override fun toDataSourceProperties(): Properties {
        // also runs the block on the base object and returns that same object. The autoCommit
        // entry is therefore written into it rather than into a copy, and it replaces any
        // autoCommit value the base already set.
        return baseDataSourceProperties.also {
            // The value is the string "false" because Properties stores strings. No isolation
            // level is checked here, so any configured level passes through.
            it.setProperty("autoCommit", "false")
        }
    }

}
