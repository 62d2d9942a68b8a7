/*
 * Keeps one version string per migration type, and each read or write runs in its own transaction.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.nspersistence.migration.MigrationType
import com.r3.enm.nspersistence.migration.MigrationVersionEntity

/**
 * Reads and writes the migration version of each service type.
 */
class PersistentMigrationStorage(private val database: CordaPersistence) {
    fun getMigrationVersion(type: MigrationType): String? = database.transaction {
        session.find(MigrationVersionEntity::class.java, type)?.version
    }

    /**
     * Inserts a row the first time a type is set. Later calls change the managed entity, which is
     * flushed when the transaction ends.
     */
    fun setMigrationVersion(type: MigrationType, version: String) = database.transaction {
        val entity = session.find(MigrationVersionEntity::class.java, type)
        if (entity == null) session.persist(MigrationVersionEntity(type, version)) else entity.version = version
    }
}
