/*
 * Reads the zone row stored under primary key 0 and builds a socket address from its non-CA SMR
 * plugin host and port.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.zoneservice.ZoneEntity

import java.net.InetSocketAddress

internal object NonCaSmrAddressLookup : (DatabaseTransaction) -> InetSocketAddress? {
    override fun invoke(transaction: DatabaseTransaction): InetSocketAddress? {
        // Returns null as soon as the row, host or port is missing.
        val zone = transaction.session.find(ZoneEntity::class.java, 0L) ?: return null
        val nonCaSmrPluginHost = zone.smrNonCaPluginHost ?: return null
        val nonCaSmrPluginPort = zone.smrNonCaPluginPort ?: return null
        return InetSocketAddress(nonCaSmrPluginHost, nonCaSmrPluginPort)
    }
}
