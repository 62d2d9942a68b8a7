/*
 * Reads the "type" enum from a service config block and parses the block as an issuance or
 * revocation user config to match; a failure reading that key becomes a parsing-error result
 * instead of an exception.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigParser
import com.r3.enm.nsconfig.ParsingError
import com.r3.enm.nsconfig.ParsingErrorCause
import com.r3.enm.nsconfig.ParsingResult
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.toParsingResult
import com.typesafe.config.Config
import com.typesafe.config.ConfigException

class IdentityManagerServiceConfigParser : ConfigParser<UserIMServiceConfig<*>> {
    override fun parse(config: Config, parentPath: String, ctx: LoggingContext): ParsingResult<out UserIMServiceConfig<*>> {
        val typeKey = "type"

        return try {

            when (config.getEnum(ConfigFileServiceType::class.java, typeKey)) {

                ConfigFileServiceType.ISSUANCE -> {
                    config.parseAs(UserIssuanceServiceConfig::class, parentPath, ctx)
                }
                ConfigFileServiceType.REVOCATION -> {
                    config.parseAs(UserRevocationServiceConfig::class, parentPath, ctx)
                }
                else -> {
                    // Only ConfigException is caught below, so this exception propagates to the
                    // caller.
                    throw IllegalArgumentException("Service type not given for workflow")
                }
            }
        } catch (e: ConfigException) {
            // For a parentPath of "a.b" the error names "a.b.type".
            val currentPath = "$parentPath.$typeKey"
            // A missing key gives MISSING; any other ConfigException, such as an unknown enum
            // name, gives WRONG_TYPE.
            val wrongTypeError = ParsingError("$currentPath should be one of ISSUANCE, REVOCATION",
                    cause = if (e is ConfigException.Missing) ParsingErrorCause.MISSING else ParsingErrorCause.WRONG_TYPE)

            wrongTypeError.toParsingResult()
        }
    }
}
