/*
 * Formats collected config errors as multi-line text: parsing errors grouped by cause under one
 * heading each, and validation errors as a bulleted list.
 */
@file:JvmName("ConfigFileKt")

package com.r3.enm.nsconfig

private fun StringBuilder.appendErrorMessage(
        errors: Set<ParsingError>,
        parsingErrorCause: ParsingErrorCause,
        msg: String) {
    // Keeps only the paths of errors with the given cause; when none match, the function returns
    // before writing the heading.
    val filteredErrors = errors
            .filter { it.cause == parsingErrorCause }
            .map { it.path }
            .takeIf { it.isNotEmpty() } ?: return

    append("\n  $msg: ")

    for (e in filteredErrors) {
        // An empty path is printed as a placeholder so each bullet still shows text.
        append("\n  - \"${e.ifEmpty { "<<UNKNOWN ERROR>>" }}\"")
    }
}

/**
 * Causes are written in this fixed order, so a set with no errors of these causes yields an empty
 * string.
 */
fun Set<ParsingError>.buildErrorMessage(): String {
    return StringBuilder().apply {
        appendErrorMessage(this@buildErrorMessage, ParsingErrorCause.UNKNOWN_KEY, "Unknown configuration properties detected")
        appendErrorMessage(this@buildErrorMessage, ParsingErrorCause.MISSING, "Missing configuration settings for the following properties")
        appendErrorMessage(this@buildErrorMessage, ParsingErrorCause.WRONG_TYPE, "Incorrect type detected for the following configuration settings")
        appendErrorMessage(this@buildErrorMessage, ParsingErrorCause.SIGNING_TASK_CONFIG, "Error parsing signing task config")
        appendErrorMessage(this@buildErrorMessage, ParsingErrorCause.BAD_VALUE, "Bad value detected for the following configuration settings")
        appendErrorMessage(this@buildErrorMessage, ParsingErrorCause.MALFORMED, "Malformed config settings detected")
        appendErrorMessage(this@buildErrorMessage, ParsingErrorCause.MISSING_IMPORT, "Bad import directives")

    }.toString()
}

internal fun Set<ValidationError>.toErrorString(): String{
    // Fails with IllegalArgumentException on an empty set, so callers use it only after checking
    // isNotEmpty, as throwOnError does.
    require(this.isNotEmpty()) { "Method invoked on empty set" }
    return StringBuilder().apply {
        append("Error while validating config")
        for (error in this@toErrorString) {
            append("\n - ${error.msg}")
        }
    }.toString()
}
