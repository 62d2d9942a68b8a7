package com.r3.enm.nsconfig

/**
 * The parsed config, or null when it could not be built, with every error found on the way.
 */
data class ParsingResult<out T>(val result: T?, val errors: Set<ParsingError> = emptySet())

fun ParsingError.toParsingResult(): ParsingResult<Nothing> = ParsingResult(null, setOf(this))
