/*
 * Fetches, within the caller's transaction, the ConfigurationMetadata row keyed by the zone token
 * passed at construction; null when no such row exists.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.zoneservice.ConfigurationMetadata

internal class ConfigurationMetadataLookup(private val zoneToken : String) : (DatabaseTransaction) -> ConfigurationMetadata? {
    override fun invoke(transaction: DatabaseTransaction): ConfigurationMetadata? {
        return transaction.session.find(ConfigurationMetadata::class.java, zoneToken)
    }
}
