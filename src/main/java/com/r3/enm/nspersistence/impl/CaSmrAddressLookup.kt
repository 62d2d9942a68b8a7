/*
 * Reads the zone row stored under primary key 0 and builds a socket address from its CA SMR plugin
 * host and port.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.nspersistence.zoneservice.ZoneEntity

import java.net.InetSocketAddress

internal object CaSmrAddressLookup : (DatabaseTransaction) -> InetSocketAddress? {
    override fun invoke(transaction: DatabaseTransaction): InetSocketAddress? {
        // A missing row, host or port makes the lookup return null.
        val zone = transaction.session.find(ZoneEntity::class.java, 0L) ?: return null
        val caSmrPluginHost = zone.smrCaPluginHost ?: return null
        val caSmrPluginPort = zone.smrCaPluginPort ?: return null
        return InetSocketAddress(caSmrPluginHost, caSmrPluginPort)
    }
}
