/*
 * Reads the zone row stored under primary key 0 and builds a socket address from its identity
 * manager host and admin port.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.zoneservice.ZoneEntity

import java.net.InetSocketAddress

internal object IdentityManagerAddressLookup : (DatabaseTransaction) -> InetSocketAddress? {
    override fun invoke(transaction: DatabaseTransaction): InetSocketAddress? {
        val zone = transaction.session.find(ZoneEntity::class.java, 0L) ?: return null
        val (identityManagerHost, identityManagerAdminPort) = zone.identityManagerHost to zone.identityManagerAdminPort
        // If either value is null, or the row was absent above, the lookup yields null.
        if (identityManagerHost == null || identityManagerAdminPort == null) return null
        return InetSocketAddress(identityManagerHost, identityManagerAdminPort)
    }
}
