/*
 * Expected migration versions per service type, which MigrationManager compares against the
 * version stored in the database.
 */
package com.r3.corda.networkmanage.common.migration

const val DOORMAN_MIGRATION_VERSION = "0.3"
const val NETWORK_MAP_MIGRATION_VERSION = "0.3"
const val ZONE_MIGRATION_VERSION = "1.2.0"
const val AUTH_MIGRATION_VERSION = "1.2.0"
