package com.r3.corda.networkmanage.common.utils

import picocli.CommandLine

/**
 * The version that `--version` prints: the implementation version of the running jar.
 */
class VersionProvider : CommandLine.IVersionProvider {
    override fun getVersion(): Array<String> =
            arrayOf("Version: ${VersionProvider::class.java.`package`?.implementationVersion ?: "unknown"}")
}
