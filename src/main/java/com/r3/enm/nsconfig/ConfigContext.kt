package com.r3.enm.nsconfig

import java.nio.file.Path
import java.nio.file.Paths

import net.corda.core.internal.exists

data class ConfigContext(
        val workingDirectory: Path = Paths.get(""),
        val ignoreValidation: Boolean = false,
        val ignoreRuntimeValidation: IgnoreRuntimeValidation = IgnoreRuntimeValidation()
) {
    /**
     * A path that exists relative to the process directory is preferred over the working
     * directory.
     */
    fun resolve(path: String): Path {
        val possibleAbsolutePath = Paths.get(path)
        return if (possibleAbsolutePath.exists()) {
            // An existing path is made absolute
            resolve(possibleAbsolutePath.toAbsolutePath())
        } else {
            // Otherwise a relative path is resolved against the working directory
            resolve(possibleAbsolutePath)
        }
    }

    fun resolve(path: Path): Path {
        // Absolute or existing paths are returned unchanged; only missing relative paths are
        // joined to workingDirectory.
        return if (!path.exists() && !path.isAbsolute) workingDirectory.resolve(path) else path
    }
}
