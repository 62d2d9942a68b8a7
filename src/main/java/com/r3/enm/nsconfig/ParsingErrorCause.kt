/*
 * Names the categories a configuration parsing failure can be sorted into.
 */
package com.r3.enm.nsconfig

/**
 * Kinds of parsing failure.
 */
enum class ParsingErrorCause {
    MISSING,
    WRONG_TYPE,
    UNKNOWN_KEY,
    INVALID_WORKFLOW_PLUGIN,
    SIGNING_TASK_CONFIG,
    BAD_VALUE,
    MALFORMED,
    MISSING_IMPORT
}
