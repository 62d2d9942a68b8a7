/*
 * Builds a log message that includes the Network Map address and the id of the subzone it is saved
 * for.
 */
package com.r3.enm.nspersistence.impl

import java.net.InetSocketAddress

private class SaveSubzoneNetworkMapAddressLog(private val networkMapAddress: InetSocketAddress, private val subZoneId: Long) : () -> String {

    override fun invoke(): String {
        return "Saving Network Map address $networkMapAddress for subzone ID $subZoneId"
    }
}
