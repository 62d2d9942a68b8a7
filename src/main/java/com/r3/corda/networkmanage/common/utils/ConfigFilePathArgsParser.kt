/*
 * Picocli options holder for one or more configuration file paths plus a flag for old-format
 * configs, with a validator that checks each path. The validator gathers one
 * ConfigParsingException per missing or unreadable file rather than stopping at the first, so an
 * empty list means every file passed. configFiles is lateinit and required, so validator relies on
 * picocli having set it.
 */
package com.r3.corda.networkmanage.common.utils

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigErrors
import com.r3.enm.nsconfig.ConfigParsingException

import java.nio.file.Files
import java.nio.file.Path

import net.corda.core.internal.exists

import picocli.CommandLine

/**
 * Command to parse a config file. Checks if it exists and, if it does, that it is readable.
 */
@CommandLine.Command(description = ["Parse configuration file. Checks if it exists and, if it does, that it is readable"])
open class ConfigFilePathArgsParser : Validated {
    @CommandLine.Option(names = ["--config-file", "--config-files", "-f"], paramLabel = "<FILES>", description = ["The path to the config file(s)"], required = true)
    open lateinit var configFiles: List<Path>

    @CommandLine.Option(names = ["--config-is-old"], description = ["Enable automatic coercion of old configuration files to new format"])
    var configIsOld: Boolean = false

    override fun validator(): List<ConfigParsingException> {
        val res = mutableListOf<ConfigParsingException>()
        for (configFile in configFiles) {
            // The absolute, normalised path appears only in messages and error details; the checks
            // run on the path as given.
            val absolutePath = configFile.toAbsolutePath().normalize()
            if (!configFile.exists()) {
                res.add(ConfigParsingException("Config file $absolutePath does not exist!", null, ConfigErrors.FILE_DOESNT_EXIST, listOf(absolutePath)))
            } else if (!Files.isReadable(configFile)) {
                res.add(ConfigParsingException("Config file $absolutePath is not readable", null, ConfigErrors.FILE_NOT_READABLE, listOf(absolutePath)))
            }
        }
        return res
    }
}
