/*
 * Signals an unrecoverable HOCON parsing failure and exposes its ConfigErrors code and parameters
 * through ErrorCode.
 */
package com.r3.enm.nsconfig

import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException

import net.corda.common.logging.errorReporting.ErrorCode

/**
 * This exception is used when an unrecoverable error while parsing configuration text (HOCON) is encountered.
 */
class ConfigParsingException(
        message: String?,
        cause: Throwable?,
        override val code: ConfigErrors,
        override val parameters: List<Any> = listOf()
) : EnterpriseNetworkManagerException(message, cause),
        ErrorCode<ConfigErrors> {

    /**
     * Message-only form defaults to PARSE_ERROR with no cause or parameters.
     */
    constructor(message: String?) : this(message, null, ConfigErrors.PARSE_ERROR)

    fun copyWithPrefixAndSuffix(prefix: String = "", suffix: String = ""): ConfigParsingException {
        // Old parameters become one nested element between prefix and suffix, giving three
        // entries.
        return ConfigParsingException(message, cause, code, parameters = listOf(prefix, parameters, suffix))
    }

}
