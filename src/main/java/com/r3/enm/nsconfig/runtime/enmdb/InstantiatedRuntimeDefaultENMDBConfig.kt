/*
 * Supplies database connection properties for a configuration with no vendor-specific needs. Each
 * constructor argument goes unchanged to RuntimeENMDBConfig, and toDataSourceProperties answers
 * with the base properties and adds nothing.
 */
package com.r3.enm.nsconfig.runtime.enmdb

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.user.UserENMDBConfig
import java.util.Properties
import net.corda.nodeapi.internal.persistence.SchemaInitializationType
import net.corda.nodeapi.internal.persistence.TransactionIsolationLevel

/**
 * Construction only forwards parameters. When userAdditionalProperties is omitted, it becomes a
 * wrapper over a new empty Properties, because Kotlin evaluates the default expression on every
 * call that leaves the argument out.
 */
class InstantiatedRuntimeDefaultENMDBConfig(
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

    /**
     * Returns the object from baseDataSourceProperties without setting or checking any key. The
     * result holds exactly what the base class puts there, with no extra entries such as
     * autoCommit or jdbcUrl.
     */
    override fun toDataSourceProperties(): Properties {
        val cfg = baseDataSourceProperties
        return cfg
    }
}
