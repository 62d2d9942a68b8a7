/*
 * Maps the database block of a service config onto its runtime database config. instantiate wraps
 * the four required connection settings with PrimWrapper.setTo and each optional one with SorD, so
 * a value the user gave is marked as set while an absent one takes the matching value from
 * Defaults.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.SorD
import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig
import net.corda.nodeapi.internal.persistence.SchemaInitializationType
import net.corda.nodeapi.internal.persistence.TransactionIsolationLevel
import java.util.Properties

/**
 * The database of a service. The JDBC URL picks the database kind; `properties` are passed to the
 * connection pool as they are.
 */
data class UserENMDBConfig(
        val driverClassName: String,
        val url: String,
        val user: String,
        val password: String,
        val runMigration: Boolean? = null,
        val initialiseSchema: Boolean? = null,
        val initialiseAppSchema: SchemaInitializationType? = null,
        val transactionIsolationLevel: TransactionIsolationLevel? = null,
        val schema: String? = null,
        val exportHibernateJMXStatistics: Boolean? = null,
        val hibernateDialect: String? = null,
        val mappedSchemaCacheSize: Long? = null,
        val jdbcDriver: String? = null,
        val properties: Properties? = null
) : RuntimeConfigInstantiable<RuntimeENMDBConfig>() {
    /**
     * All arguments are passed by position, so their order has to follow the parameters of
     * RuntimeENMDBConfig.make; a missing properties block becomes a new empty Properties on each
     * call, not a shared instance.
     */
    override fun instantiate(context: ConfigContext): RuntimeENMDBConfig = RuntimeENMDBConfig.make(
            this,
            PrimWrapper.setTo(driverClassName),
            PrimWrapper.setTo(url),
            PrimWrapper.setTo(user),
            PrimWrapper.setTo(password),
            SorD(runMigration, Defaults.runMigration),
            SorD(initialiseSchema, Defaults.initialiseSchema),
            SorD(initialiseAppSchema, Defaults.initialiseAppSchema),
            SorD(transactionIsolationLevel, Defaults.transactionIsolationLevel),
            SorD(schema, Defaults.schema),
            SorD(exportHibernateJMXStatistics, Defaults.exportHibernateJMXStatistics),
            SorD(hibernateDialect, Defaults.hibernateDialect),
            SorD(mappedSchemaCacheSize, Defaults.mappedSchemaCacheSize),
            SorD(jdbcDriver, Defaults.jdbcDriver),
            SorD(properties, Properties())
    )

    /**
     * Fallbacks for settings the user leaves out; for schema, hibernateDialect and jdbcDriver the
     * fallback is null, so SorD wraps null and the runtime config has those settings unset as
     * well.
     */
    companion object Defaults {
        const val runMigration = false
        const val initialiseSchema = false
        // No application schema is initialised unless the config names an initialisation type.
        val initialiseAppSchema = SchemaInitializationType.NONE
        val transactionIsolationLevel = TransactionIsolationLevel.REPEATABLE_READ
        val schema: String? = null
        const val exportHibernateJMXStatistics = false
        val hibernateDialect: String? = null
        const val mappedSchemaCacheSize = 100L
        val jdbcDriver: String? = null
    }
}
