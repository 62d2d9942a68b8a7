/*
 * Reads the zone row stored under primary key 0 and builds a socket address from its signer host
 * and admin port.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.zoneservice.ZoneEntity

import java.net.InetSocketAddress

internal object SignerAddressLookup : (DatabaseTransaction) -> InetSocketAddress? {
    override fun invoke(transaction: DatabaseTransaction): InetSocketAddress? {
        val zone = transaction.session.find(ZoneEntity::class.java, 0L) ?: return null
        val (signerHost, signerAdminPort) = zone.signerHost to zone.signerAdminPort
        // Both values are checked together, so either one being null yields null.
        if (signerHost == null || signerAdminPort == null) return null
        return InetSocketAddress(signerHost, signerAdminPort)
    }
}
