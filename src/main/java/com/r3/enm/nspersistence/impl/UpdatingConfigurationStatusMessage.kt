/*
 * Builds, only when invoked, the log text naming the configuration being updated.
 */
package com.r3.enm.nspersistence.impl

internal class UpdatingConfigurationStatusMessage(private val configId: Long) : () -> String {
    override fun invoke(): String {
        return "Updating configuration status for configuration $configId"
    }
}
