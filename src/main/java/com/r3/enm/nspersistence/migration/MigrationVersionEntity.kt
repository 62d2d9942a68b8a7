package com.r3.enm.nspersistence.migration

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.Id
import javax.persistence.Table

/**
 * The migration version a service's database is at.
 */
@Entity
@Table(name = "migration_version")
class MigrationVersionEntity(
        @Id
        @Enumerated(EnumType.STRING)
        @Column(name = "migration_type", length = 32)
        val type: MigrationType,

        @Column(name = "version", length = 32, nullable = false)
        var version: String
)
