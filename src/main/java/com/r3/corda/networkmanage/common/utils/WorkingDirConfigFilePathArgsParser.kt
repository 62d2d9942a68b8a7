/*
 * Adds a --working-dir option to ConfigFilePathArgsParser and checks each config path after
 * resolving it against that directory. A missing file gives a FILE_DOESNT_EXIST error, and an
 * existing file that cannot be read gives FILE_NOT_READABLE. Errors are collected and returned
 * rather than thrown, so an empty list means every file passed.
 */
package com.r3.corda.networkmanage.common.utils

import com.r3.enm.nsconfig.ConfigErrors
import com.r3.enm.nsconfig.ConfigParsingException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import net.corda.core.internal.exists

@picocli.CommandLine.Command(description = ["Parse configuration file. Checks if it exists and, if it does, that it is readable and allows to define a working directory"])
class WorkingDirConfigFilePathArgsParser : ConfigFilePathArgsParser() {

    @picocli.CommandLine.Option(names = ["--working-dir"],
            description = ["The path for the service to use. It will look for configs, certificates etc. in this directory." +
                    "Defaults to the current working directory of the service."],
            required = false)
    /**
     * The empty path stands for the current directory: resolving node.conf against it yields
     * node.conf, still relative to the process directory.
     */
    var workingDir: Path = Paths.get("")

    override fun validator(): List<ConfigParsingException> {
        val res = ArrayList<ConfigParsingException>()
        val destination = configFiles.map { workingDir.resolve(it) }
        for (configFile in destination) {
            // The absolute, normalised form appears only in messages; the checks below use the
            // resolved path.
            val absolutePath = configFile.toAbsolutePath().normalize()
            if (!configFile.exists()) {
                res += ConfigParsingException("Config file $absolutePath does not exist!", null, ConfigErrors.FILE_DOESNT_EXIST, listOf(absolutePath))
                // Skipping the readability check means a missing file produces exactly one error.
                continue
            }
            if (!Files.isReadable(configFile)) {
                res += ConfigParsingException("Config file $absolutePath is not readable", null, ConfigErrors.FILE_NOT_READABLE, listOf(absolutePath))
            }
        }
        return res
    }
}
