/*
 * Builds data-source properties for an H2-backed configuration. Parameters go straight to
 * RuntimeENMDBConfig, and toDataSourceProperties takes the base properties and writes the
 * configured URL into them under two keys.
 */
package com.r3.enm.nsconfig.runtime.enmdb

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.user.UserENMDBConfig
import java.util.Properties
import net.corda.nodeapi.internal.persistence.SchemaInitializationType
import net.corda.nodeapi.internal.persistence.TransactionIsolationLevel

/**
 * When userAdditionalProperties is omitted, it falls back to a wrapper over a new empty
 * Properties. Every other parameter is required and is forwarded unchanged.
 */
class InstantiatedRuntimeH2ENMDBConfig(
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
        // url() is read once, so both keys below receive the same value from a single read.
        val url = url()
        // The keys are set after the base entries, so they replace any value the base already held
        // for them. For example, if url() returns jdbc:h2:mem:test, both dataSource.jdbcUrl and
        // jdbcUrl map to jdbc:h2:mem:test in the returned object.
        return baseDataSourceProperties.also {
            it.setProperty("dataSource.jdbcUrl", url)
            it.setProperty("jdbcUrl", url)
        }
    }
}
