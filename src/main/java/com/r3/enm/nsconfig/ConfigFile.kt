/*
 * Holds a parsed config, which may be null, with the parsing and validation errors gathered for
 * it. Callers fill parseErrors, call validate to add the config's own errors, then call
 * exitAndReportOnError. That call builds one ConfigParsingException whose code depends on which
 * error sets are non-empty, reports it and exits the process.
 */
package com.r3.enm.nsconfig

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsdefaults.NetworkServicesExitFlags
import kotlin.system.exitProcess

class ConfigFile<T: ValidatableConfig> (
    private val config_: T?,
    val parseErrors: MutableSet<ParsingError> = mutableSetOf(),
    val validationErrors: MutableSet<ValidationError> = mutableSetOf()){


    /**
     * Throws IllegalArgumentException when the held config is null.
     */
    val config: T get() = requireNotNull(config_) { "Required value was null."}

    fun validate(context: ConfigContext) {
        // A null config adds no errors, and repeated calls add to the existing set rather than
        // replacing it.
        validationErrors.addAll(config_?.validate(context = context) ?: emptyList())
    }

    private fun throwOnError() {
        if (parseErrors.isEmpty() && validationErrors.isEmpty()) {
            return
        }

        // Both sets non-empty gives the combined code with parse messages listed before validation
        // messages; the else branch is never reached because the early return covers the
        // both-empty case.
        val exceptionOnError: ConfigParsingException? = when {
            parseErrors.isNotEmpty() && validationErrors.isNotEmpty() -> ConfigParsingException(
                    "Error while parsing and validating config",
                    null,
                    ConfigErrors.PARSING_AND_VALIDATION_ERROR,
                    listOf(parseErrors.buildErrorMessage(), validationErrors.toErrorString())
            )

            parseErrors.isNotEmpty() -> ConfigParsingException(
                    "Error while parsing config",
                    null,
                    ConfigErrors.PARSE_ERROR,
                    listOf(parseErrors.buildErrorMessage())
            )

            validationErrors.isNotEmpty() -> ConfigParsingException(
                    "Error while validating config",
                    null,
                    ConfigErrors.VALIDATION_ERROR,
                    listOf(validationErrors.toErrorString())
            )

            else -> null
        }

        if(exceptionOnError !=null){
            throw exceptionOnError
        }
    }

    fun exitAndReportOnError(ctx: LoggingContext) {
        try {
            throwOnError()
        } catch (ex: ConfigParsingException) {
            // The ops report carries the prefix from ctx.ops.buildPrefix, while the console report
            // is copied with no explicit prefix or suffix.
            ctx.ops.report(ex.copyWithPrefixAndSuffix(prefix = ctx.ops.buildPrefix()))

            ctx.console.report(ex.copyWithPrefixAndSuffix())

            // Exit status is the ordinal of the flag matching the same case split as throwOnError,
            // e.g. only validation errors gives ValidationError.ordinal.
            exitProcess(
                    when {
                        parseErrors.isNotEmpty() && validationErrors.isNotEmpty() -> NetworkServicesExitFlags.ParsingAndValidationError.ordinal
                        parseErrors.isNotEmpty() -> NetworkServicesExitFlags.ParsingError.ordinal
                        else -> NetworkServicesExitFlags.ValidationError.ordinal
                    }
            )
        }

    }

}
