/*
 * Error codes for config loading failures, all reported under the string name of the config
 * namespace.
 */
package com.r3.enm.nsconfig

import net.corda.common.logging.errorReporting.ErrorCodes

enum class ConfigErrors : ErrorCodes {
    SUBSTITUTION_ERROR,

    PARSING_AND_VALIDATION_ERROR,

    PARSE_ERROR,

    VALIDATION_ERROR,

    FILE_DOESNT_EXIST,

    FILE_NOT_READABLE;

    override val namespace = ConfigNamespace.CONFIG.toString()
}
