/*
 * Outcome codes for config parsing and validation, each with a message lambda that ignores its
 * String argument.
 */
package com.r3.enm.nsdefaults

enum class NetworkServicesExitFlags(val msg: (String) -> String) {
    OK({ "" }),
    UnknownError({ "Unknown error" }),
    ParsingError({ "Error parsing config" }),
    ValidationError({ "Error validating config" }),
    ParsingAndValidationError({ "Error parsing and validating config" })
}
