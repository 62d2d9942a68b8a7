/*
 * Builds a log message naming the subzone whose network parameters are being saved.
 */
package com.r3.enm.nspersistence.impl

private class SaveSubzoneNetworkParametersLog(private val subZoneId: Long) : () -> String {
    override fun invoke(): String {
        return "Saving Network Parameters for subzone with id $subZoneId"
    }
}
