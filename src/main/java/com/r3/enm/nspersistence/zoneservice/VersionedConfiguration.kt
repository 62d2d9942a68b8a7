/*
 * Pairs a configuration string with a Long id as an immutable value.
 */
package com.r3.enm.nspersistence.zoneservice

data class VersionedConfiguration(
        val id: Long,
        val configuration: String)
