package com.r3.enm.nsconfig

/**
 * One problem found while binding a config to its class: the path of the setting and its cause.
 */
data class ParsingError(val path: String, val cause: ParsingErrorCause)
