package com.r3.enm.nspersistence.migration

import net.corda.nodeapi.internal.persistence.DatabaseMigrationException

/**
 * The database holds another migration version than this service expects.
 */
class MigrationException(message: String) : DatabaseMigrationException(message)
