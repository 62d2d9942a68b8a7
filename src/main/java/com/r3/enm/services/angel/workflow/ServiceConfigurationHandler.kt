/*
 * Contract for checking, updating, backing up, restoring and setting aside a service's
 * configuration files; each operation returns a Boolean.
 */
package com.r3.enm.services.angel.workflow

interface ServiceConfigurationHandler {
    fun configurationExists(): Boolean

    fun updateConfigurationFile(fileName: String): Boolean

    fun updateConfigurationFile(sourceFileName: String, destinationFileName: String): Boolean

    fun backupConfigurationFiles(): Boolean

    fun restoreBackupConfigurationFiles(): Boolean

    fun moveBrokenConfigurationFile(fileName: String): Boolean
}
