package com.r3.enm.nsconfig

import com.typesafe.config.ConfigException

/**
 * Exception thrown if default [ConfigIncluder] has not been set by [IncludedFileParser.withFallback].
 */
class NullIncluderException : ConfigException("Null includer")
