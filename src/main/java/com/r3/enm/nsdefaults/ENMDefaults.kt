/*
 * Default values: a signature algorithm name, a cipher transformation string, a card reader
 * address, and two paths resolved against the process working directory.
 */
package com.r3.enm.nsdefaults

import java.nio.file.Path
import java.nio.file.Paths

object ENMDefaults {
    const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
    const val DEFAULT_DAYS_BEFORE = 0
    const val DEFAULT_CARD_READER_ADDRESS = ":cs2:auto:USB0"
    val SSH_HOST_KEY_DIRECTORY: Path = Paths.get("./ssh")!!
    val SHELL_COMMANDS_DIRECTORY = Paths.get("./shell-commands")
    const val AES_GCM = "AES/GCM/NoPadding"
    const val NOT_AVAILABLE = "N/A"
}
