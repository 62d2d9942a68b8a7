package com.r3.enm.services.identitymanager

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext

class VersionInfoValidator(val minimumPlatformVersion: Int, private val newPKIOnly: Boolean, ctx_: LoggingContext) : ENMLoggable {
    override val ctx = ctx_.subContext("VersionInfoValidator")

    /** Decides whether this [VersionInfoValidator] accepts the supplied platform version. Returns true if it does. */
    fun platformVersionValid(version: Int?): Boolean {
        // Shortcut the case when we don't actually have a minimum versioning policy enabled.
        if (minimumPlatformVersion <= 0) return true

        // A node that has not published version information is considered out of date.
        if (version == null) return false

        return version >= minimumPlatformVersion
    }

    private fun supportsNewPKI(version: String?): Boolean {
        return version.let {
            // Null, blank and exactly "1.0" count as lacking the new PKI, so "4.0" passes.
            !(it == null || it.isBlank() || it == "1.0")
        }
    }

    fun clientVersionValid(version: String?): Boolean {
        // When newPKIOnly is false, every client version is accepted, including null.
        if (newPKIOnly) {
            if (!supportsNewPKI(version)) {
                opsLogger.debug("node client version [$version] registration rejection due to having outdated Corda version that does not support new PKI")
                return false
            }
        }
        return true
    }
}
