/*
 * Converts a picocli option value into a log4j Level.
 */
package com.r3.corda.networkmanage.common.utils

import org.apache.logging.log4j.Level
import picocli.CommandLine

/**
 * Reads a logging level name, in any case.
 */
class LoggingLevelConverter : CommandLine.ITypeConverter<Level> {
    /**
     * Upper-casing lets debug match DEBUG; any name that Level.getLevel does not know throws
     * TypeConversionException.
     */
    override fun convert(value: String?): Level = Level.getLevel(value?.uppercase() ?: "")
            ?: throw CommandLine.TypeConversionException("Unknown logging level $value; possible values: OFF, INFO, WARN, TRACE, DEBUG, ERROR, FATAL, ALL")
}
