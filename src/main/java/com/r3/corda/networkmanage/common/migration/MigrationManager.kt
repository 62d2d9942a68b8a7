/*
 * Checks that the migration version stored for one service type matches the constant this build
 * expects. The expected version is fixed at construction from the type. validate reads the stored
 * value, then writes the expected one, accepts a match, or fails.
 */
package com.r3.corda.networkmanage.common.migration

import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.impl.PersistentMigrationStorage
import com.r3.enm.nspersistence.migration.MigrationException
import com.r3.enm.nspersistence.migration.MigrationType

class MigrationManager(private val type: MigrationType, database: CordaPersistence, override val ctx: LoggingContext) : ENMLoggable {
    private val migrationStorage = PersistentMigrationStorage(database)
    /**
     * As an expression this when must cover every MigrationType value, so a new type needs a
     * version constant here before it compiles.
     */
    private val currentVersion = when (type) {
        MigrationType.NETWORK_MAP -> NETWORK_MAP_MIGRATION_VERSION
        MigrationType.DOORMAN -> DOORMAN_MIGRATION_VERSION
        MigrationType.ZONE -> ZONE_MIGRATION_VERSION
        MigrationType.AUTH -> AUTH_MIGRATION_VERSION
    }

    @Throws(MigrationException::class)
    fun validate(ignoreAndUpdateVersion: Boolean) {
        val dbVersion = migrationStorage.getMigrationVersion(type)
        opsLogger.info("Current migration status: DB Version: $dbVersion, Expected Version: $currentVersion")
        // A fresh database has nothing stored, so the expected version is written and validation
        // passes.
        if (dbVersion == null) {
            markAsCurrent()
        } else if (dbVersion.toUpperCase() != currentVersion) {
            // A mismatch fails unless the caller chose to overwrite the stored version with the
            // expected one.
            if (!ignoreAndUpdateVersion) {
                throw MigrationException("""Error while checking for the migration version:
                        |Service type: ${type.name}. Database version is $dbVersion, Expected version: $currentVersion.
                        |""".trimMargin())
            } else {
                markAsCurrent()
            }
        }
    }

    private fun markAsCurrent() = migrationStorage.setMigrationVersion(type, currentVersion)
}
