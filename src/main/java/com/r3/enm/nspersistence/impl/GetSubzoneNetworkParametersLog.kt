/*
 * Builds the log message that names the subzone whose network parameters are being fetched.
 */
package com.r3.enm.nspersistence.impl

private class GetSubzoneNetworkParametersLog(private val subZoneId: Long) : () -> String {

    override fun invoke(): String {
        return "Retrieving Network Parameters for subzone with id $subZoneId"
    }
}
