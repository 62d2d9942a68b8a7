package com.r3.libs.obfuscator

/**
 * Thrown when a config text is not in the obfuscated format or does not decrypt with the given
 * options.
 */
class DeobfuscationFailedException(message: String, cause: Throwable? = null) : Exception(message, cause)
