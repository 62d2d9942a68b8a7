/*
 * Produces data-source properties for an Oracle-backed configuration and enforces the one
 * isolation level it accepts. Parameters pass unchanged to RuntimeENMDBConfig.
 * toDataSourceProperties adds autoCommit=false to the base properties, then rejects any isolation
 * level other than READ_COMMITTED.
 */
package com.r3.enm.nsconfig.runtime.enmdb

import com.r3.enm.nsconfig.InvalidConfigException
import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.user.UserENMDBConfig
import java.util.Properties
import net.corda.nodeapi.internal.persistence.SchemaInitializationType
import net.corda.nodeapi.internal.persistence.TransactionIsolationLevel

/**
 * Construction performs no validation, so an unsuitable isolation level is accepted here and only
 * surfaces when toDataSourceProperties is called.
 */
class InstantiatedRuntimeOracleENMDBConfig(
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
        val cfg = baseDataSourceProperties
        // Property values are strings, so the flag is written as "false" rather than as a Boolean.
        // It is set before the check below, so the base object receives it even when the call then
        // fails.
        cfg.setProperty("autoCommit", "false")

        // This is checked on every call rather than once. For example, a configured SERIALIZABLE
        // level makes this throw InvalidConfigException, and the caller gets no properties at all.
        if (transactionIsolationLevel() != TransactionIsolationLevel.READ_COMMITTED) {
            throw InvalidConfigException("`database.transactionIsolationLevel` must be `READ_COMMITTED` for Oracle DB")
        }

        return cfg
    }

}
