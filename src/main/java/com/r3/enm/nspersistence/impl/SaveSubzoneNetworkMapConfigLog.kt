/*
 * Builds a log message naming the subzone whose Network Map config is being saved.
 */
package com.r3.enm.nspersistence.impl

private class SaveSubzoneNetworkMapConfigLog(private val subZoneId: Long) : () -> String {
    override fun invoke(): String {
        return "Saving Network Map's config for subzone with id $subZoneId"
    }
}
