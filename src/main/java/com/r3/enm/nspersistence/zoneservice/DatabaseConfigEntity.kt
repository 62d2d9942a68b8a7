/*
 * Stores a service's database settings as JPA rows and converts them to and from UserENMDBConfig.
 * fromUserConfig fills unset nullable settings with the UserENMDBConfig companion defaults and
 * turns the properties into child rows. toUserENMDBConfig rebuilds the config from the stored
 * values, so it returns those defaults rather than the original nulls. The additional properties
 * are owned through a cascading one-to-many join on database_config_id, so saving or removing the
 * config saves or removes them as well. removeIds prepares a copy that saves as new rows.
 */
package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.nsconfig.user.UserENMDBConfig

import java.io.Serializable
import java.util.Properties

import javax.persistence.CascadeType
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.OneToMany
import javax.persistence.Table

import net.corda.nodeapi.internal.persistence.TransactionIsolationLevel

/**
 * A service's database settings. Unset user settings are stored with their defaults;
 * `initialiseAppSchema` and `hibernateDialect` are not stored and come back unset. The additional
 * properties load lazily.
 */
@Entity
@Table(name = "database_config")
data class DatabaseConfigEntity(
        @Id
        @GeneratedValue(strategy = GenerationType.SEQUENCE)
        val id: Long?,

        @Column(name = "driver_class_name")
        val driverClassName: String,

        @Column(name = "url")
        val url: String,

        @Column(name = "user_name")
        val user: String,

        @Column(name = "password")
        val password: String,

        @Column(name = "run_migration")
        val runMigration: Boolean,

        @Column(name = "initialise_schema")
        val initialiseSchema: Boolean,

        @Enumerated(EnumType.STRING)
        @Column(name = "transaction_isolation_level")
        val transactionIsolationLevel: TransactionIsolationLevel,

        @Column(name = "schema_name")
        val schema: String?,

        @Column(name = "export_hibernate_jmx_statistics")
        val exportHibernateJMXStatistics: Boolean,

        @Column(name = "mapped_schema_cache_size")
        val mappedSchemaCacheSize: Long,

        @Column(name = "jdbc_driver")
        val jdbcDriver: String?,

        @OneToMany(cascade = [CascadeType.ALL])
        @JoinColumn(name = "database_config_id")
        val additionalProperties: MutableList<DatabaseAdditionalPropertiesEntity>
) : Serializable {

    /**
     * No additional properties give null properties. Properties cannot hold null values, so a
     * property stored without a value is left out.
     */
    fun toUserENMDBConfig(): UserENMDBConfig = UserENMDBConfig(
            driverClassName = driverClassName,
            url = url,
            user = user,
            password = password,
            runMigration = runMigration,
            initialiseSchema = initialiseSchema,
            transactionIsolationLevel = transactionIsolationLevel,
            schema = schema,
            exportHibernateJMXStatistics = exportHibernateJMXStatistics,
            mappedSchemaCacheSize = mappedSchemaCacheSize,
            jdbcDriver = jdbcDriver,
            properties = if (additionalProperties.isEmpty()) null else Properties().apply {
                // Example: stored pairs (timeout, 30) and (ssl, no value) give Properties holding
                // only timeout=30. If every stored pair lacks a value, the result is an empty
                // Properties, not null.
                additionalProperties.forEach { property -> property.value?.let { setProperty(property.key, it) } }
            }
    )

    /**
     * Clears this id and those of the additional properties, so that saving the copy inserts new
     * rows.
     */
    fun removeIds(): DatabaseConfigEntity =
            copy(id = null, additionalProperties = additionalProperties.map { it.removeIds() }.toMutableList())

    /**
     * The conversion is not symmetric. schema and jdbcDriver keep their nulls, but the other
     * nullable user settings are replaced by defaults, so reading back never restores their nulls.
     */
    companion object {
        // Builds an unsaved entity with a null id. Example: a user config with runMigration null
        // and mappedSchemaCacheSize 500 is stored with the companion's runMigration default and
        // 500. A property key or value that is not a string is stored as its toString form; a null
        // value stays null, and toUserENMDBConfig later leaves that property out.
        fun fromUserConfig(userConfig: UserENMDBConfig): DatabaseConfigEntity = DatabaseConfigEntity(
                id = null,
                driverClassName = userConfig.driverClassName,
                url = userConfig.url,
                user = userConfig.user,
                password = userConfig.password,
                runMigration = userConfig.runMigration ?: UserENMDBConfig.runMigration,
                initialiseSchema = userConfig.initialiseSchema ?: UserENMDBConfig.initialiseSchema,
                transactionIsolationLevel = userConfig.transactionIsolationLevel ?: UserENMDBConfig.transactionIsolationLevel,
                schema = userConfig.schema,
                exportHibernateJMXStatistics = userConfig.exportHibernateJMXStatistics ?: UserENMDBConfig.exportHibernateJMXStatistics,
                mappedSchemaCacheSize = userConfig.mappedSchemaCacheSize ?: UserENMDBConfig.mappedSchemaCacheSize,
                jdbcDriver = userConfig.jdbcDriver,
                // Values that are not strings are stored as their string form.
                additionalProperties = userConfig.properties.orEmpty().map { (key, value) ->
                    DatabaseAdditionalPropertiesEntity.fromUserConfig(key.toString(), value?.toString())
                }.toMutableList()
        )
    }
}
