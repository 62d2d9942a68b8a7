package com.r3.enm.nsconfig

/**
 * One failed validation rule, with its path and message.
 */
data class ValidationError(val msg: String)
