/*
 * Holds the runtime settings for a database connection as wrapper values and turns them into the
 * forms other code consumes: a Properties set for a data source, a Corda DatabaseConfig and a
 * class loader over the JDBC driver jar. Each conversion invokes the wrappers when it runs rather
 * than storing their results. Instances come from the companion's make, which picks a concrete
 * subclass from the JDBC url prefix. Subclasses supply toDataSourceProperties, and
 * baseDataSourceProperties is available to them.
 */
package com.r3.enm.nsconfig.runtime.enmdb

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.InvalidConfigException
import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeConfig
import com.r3.enm.nsconfig.runtime.SorD
import com.r3.enm.nsconfig.user.UserENMDBConfig
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Properties
import net.corda.nodeapi.internal.persistence.DatabaseConfig
import net.corda.nodeapi.internal.persistence.SchemaInitializationType
import net.corda.nodeapi.internal.persistence.TransactionIsolationLevel
import net.corda.nodeapi.internal.persistence.isH2Database

/**
 * The primary constructor takes every setting as a wrapper; the three parameters without val are
 * out-projected so that wrappers of a subtype are accepted, and they are re-exposed as invariant
 * properties below.
 */
abstract class RuntimeENMDBConfig(override val userConfig: UserENMDBConfig,
                                  val driverClassName: AbstractPrimWrapper<String>,
                                  val url: AbstractPrimWrapper<String>,
                                  val user: AbstractPrimWrapper<String>,
                                  val password: AbstractPrimWrapper<String>,
                                  val runMigration: AbstractPrimWrapper<Boolean>,
                                  @Deprecated("Option ignored since CENM 1.2, use runMigration")
                                  val initialiseSchema: AbstractPrimWrapper<Boolean>,
                                  initialiseAppSchema: AbstractPrimWrapper<out SchemaInitializationType>,
                                  transactionIsolationLevel: AbstractPrimWrapper<out TransactionIsolationLevel>,
                                  val schema: AbstractPrimWrapper<String>,
                                  val exportHibernateJMXStatistics: AbstractPrimWrapper<Boolean>,
                                  val hibernateDialect: AbstractPrimWrapper<String>,
                                  val mappedSchemaCacheSize: AbstractPrimWrapper<Long>,
                                  val jdbcDriver: AbstractPrimWrapper<String>,
                                  userAdditionalProperties: AbstractPrimWrapper<out Properties>) : RuntimeConfig() {

    /**
     * Convenience constructor for plain values: each is wrapped with PrimWrapper.setTo, except
     * schema, hibernateDialect and jdbcDriver, which may be null and are handed to SorD together
     * with their UserENMDBConfig.Defaults entry.
     */
    constructor(userConfig: UserENMDBConfig,
                driverClassName: String,
                url: String,
                user: String,
                password: String,
                runMigration: Boolean,
                initialiseSchema: Boolean,
                initialiseAppSchema: SchemaInitializationType,
                transactionIsolationLevel: TransactionIsolationLevel,
                schema: String?,
                exportHibernateJMXStatistics: Boolean,
                hibernateDialect: String?,
                mappedSchemaCacheSize: Long,
                jdbcDriver: String?,
                userAdditionalProperties: Properties) : this(
            userConfig,
            PrimWrapper.setTo(driverClassName),
            PrimWrapper.setTo(url),
            PrimWrapper.setTo(user),
            PrimWrapper.setTo(password),
            PrimWrapper.setTo(runMigration),
            PrimWrapper.setTo(initialiseSchema),
            PrimWrapper.setTo(initialiseAppSchema),
            PrimWrapper.setTo(transactionIsolationLevel),
            SorD(schema, UserENMDBConfig.Defaults.schema),
            PrimWrapper.setTo(exportHibernateJMXStatistics),
            SorD(hibernateDialect, UserENMDBConfig.Defaults.hibernateDialect),
            PrimWrapper.setTo(mappedSchemaCacheSize),
            SorD(jdbcDriver, UserENMDBConfig.Defaults.jdbcDriver),
            PrimWrapper.setTo(userAdditionalProperties))

    /**
     * asDatabaseConfig does not read this; it passes SchemaInitializationType.NONE in its place.
     */
    @Deprecated("Option ignored, never used in CENM")
    @Suppress("UNCHECKED_CAST") val initialiseAppSchema: AbstractPrimWrapper<SchemaInitializationType> = initialiseAppSchema as AbstractPrimWrapper<SchemaInitializationType>
    /**
     * The unchecked casts narrow the out-projected constructor arguments to invariant types, and
     * nothing is written through them in this class.
     */
    @Suppress("UNCHECKED_CAST") val transactionIsolationLevel: AbstractPrimWrapper<TransactionIsolationLevel> = transactionIsolationLevel as AbstractPrimWrapper<TransactionIsolationLevel>
    /**
     * The same narrowing applies to the extra properties that baseDataSourceProperties merges in.
     */
    @Suppress("UNCHECKED_CAST") val userAdditionalProperties: AbstractPrimWrapper<Properties> = userAdditionalProperties as AbstractPrimWrapper<Properties>

    /**
     * This is computed on every access, so each read builds a fresh Properties from the current
     * wrapper values.
     */
    val baseDataSourceProperties: Properties get() {
        val props = Properties()
        props.setProperty("driverClassName", driverClassName.invoke())
        props.setProperty("dataSource.jdbcUrl", url.invoke())
        props.setProperty("dataSource.user", user.invoke())
        props.setProperty("dataSource.password", password.invoke())
        // The url is stored under both dataSource.jdbcUrl and jdbcUrl, so it can be found under
        // either key.
        props.setProperty("jdbcUrl", url.invoke())
        // User entries are applied last, so a matching key overrides a base value: for example, a
        // user entry jdbcUrl replaces the url set above while dataSource.jdbcUrl keeps it. Keys
        // and values are converted with toString.
        for (entry in userAdditionalProperties.invoke().entries) {
            props.setProperty(entry.key.toString(), entry.value.toString())
        }
        return props
    }

    /**
     * Each concrete subclass defines the final data source properties for its kind of database.
     */
    abstract fun toDataSourceProperties(): Properties

    /**
     * Invokes the wrappers at call time: runMigration feeds both of the first two arguments,
     * schema initialisation is fixed to NONE, and initialiseSchema is not consulted.
     */
    fun asDatabaseConfig(): DatabaseConfig {
        return DatabaseConfig(
                runMigration.invoke(),
                runMigration.invoke(),
                SchemaInitializationType.NONE,
                transactionIsolationLevel.invoke(),
                schema.invoke(),
                exportHibernateJMXStatistics.invoke(),
                hibernateDialect.invoke(),
                mappedSchemaCacheSize.invoke()
        )
    }

    /**
     * Returns a URLClassLoader whose only URL is the jar at the jdbcDriver path, with the system
     * class loader as its parent; no class is loaded from it here.
     */
    fun loadAndRegister(ctx: LoggingContext): ClassLoader {
        val jdbcDriverPath = Paths.get(jdbcDriver.invoke())

        // A missing path is logged through ctx.ops and then raised as InvalidConfigException, so
        // no loader is built for a jar that is absent.
        if (!Files.exists(jdbcDriverPath)) {
            val errorString = "JDBC Driver Jar doesn't exist: \"${jdbcDriver.invoke()}\""
            ctx.ops.error(errorString)
            throw InvalidConfigException(errorString)
        }

        val driverJarUrl = jdbcDriverPath.toUri().toURL()
        return URLClassLoader(arrayOf(driverJarUrl), ClassLoader.getSystemClassLoader())
    }

    companion object {

        /**
         * Checks the url prefix in the order Postgres, Oracle, H2, then default, and the first
         * match wins. userAdditionalProperties defaults to an empty Properties wrapped by
         * PrimWrapper.defaultTo. Every wrapper is passed through unchanged, except the isolation
         * level for Oracle.
         */
        @Suppress("UNUSED_PARAMETER", "DEPRECATION")
        fun make(userConfig: UserENMDBConfig,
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
                 userAdditionalProperties: AbstractPrimWrapper<out Properties> = PrimWrapper.defaultTo(Properties())): RuntimeENMDBConfig {


            // The url wrapper is invoked again for each branch test; for example, jdbc:h2:mem:test
            // fails the Postgres and Oracle prefix checks before isH2Database is asked.
            return when {
                isPostgresDatabase(url.invoke()) ->
                    InstantiatedRuntimePostgresENMDBConfig(userConfig, driverClassName, url, user, password, runMigration, initialiseSchema, initialiseAppSchema, transactionIsolationLevel, schema, exportHibernateJMXStatistics, hibernateDialect, mappedSchemaCacheSize, jdbcDriver, userAdditionalProperties)
                isOracleDatabase(url.invoke()) ->
                    @Suppress("UNCHECKED_CAST")
                    InstantiatedRuntimeOracleENMDBConfig(userConfig, driverClassName, url, user, password, runMigration, initialiseSchema, initialiseAppSchema,
                            // Oracle falls back to READ_COMMITTED unless the isolation level was set explicitly
                            if (transactionIsolationLevel.isExplicitlySet) transactionIsolationLevel else PrimWrapper.defaultTo(TransactionIsolationLevel.READ_COMMITTED),
                            schema, exportHibernateJMXStatistics, hibernateDialect, mappedSchemaCacheSize, jdbcDriver, userAdditionalProperties)
                isH2Database(url.invoke()) ->
                    InstantiatedRuntimeH2ENMDBConfig(userConfig, driverClassName, url, user, password, runMigration, initialiseSchema, initialiseAppSchema, transactionIsolationLevel, schema, exportHibernateJMXStatistics, hibernateDialect, mappedSchemaCacheSize, jdbcDriver, userAdditionalProperties)
                else ->
                    InstantiatedRuntimeDefaultENMDBConfig(userConfig, driverClassName, url, user, password, runMigration, initialiseSchema, initialiseAppSchema, transactionIsolationLevel, schema, exportHibernateJMXStatistics, hibernateDialect, mappedSchemaCacheSize, jdbcDriver, userAdditionalProperties)
            }
        }
    }
}
