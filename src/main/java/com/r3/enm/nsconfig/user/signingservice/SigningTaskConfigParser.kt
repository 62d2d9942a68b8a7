/*
 * Parses a signing task config by reading its "type" enum and handing the whole config to the
 * parser of the matching task class. Each SigningType value maps to exactly one concrete task
 * config, and the exhaustive when means a new value needs its own branch. A ConfigException thrown
 * in the try, such as a missing or mistyped type, is returned as a ParsingError rather than
 * thrown.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigParser
import com.r3.enm.nsconfig.ParsingError
import com.r3.enm.nsconfig.ParsingErrorCause
import com.r3.enm.nsconfig.ParsingResult
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.toParsingResult
import com.typesafe.config.Config
import com.typesafe.config.ConfigException

class SigningTaskConfigParser : ConfigParser<UserSigningTaskConfig<*>> {
    override fun parse(config: Config, parentPath: String, ctx: LoggingContext): ParsingResult<out UserSigningTaskConfig<*>> {
        val signingTypeConfigKey = "type"
        return try {
            // Typesafe getEnum throws ConfigException.Missing when the key is absent, and
            // ConfigException.BadValue when the string names no constant.
            val signingType = config.getEnum(SigningType::class.java, signingTypeConfigKey)
            when (signingType) {
                SigningType.CSR -> config.parseAs(UserCSRSigningTaskConfig::class, parentPath, ctx)
                SigningType.CRL -> config.parseAs(UserCRLSigningTaskConfig::class, parentPath, ctx)
                SigningType.NETWORK_MAP -> config.parseAs(UserNetworkMapSigningTaskConfig::class, parentPath, ctx)
                SigningType.NETWORK_PARAMETERS -> config.parseAs(UserNetworkParametersSigningTaskConfig::class, parentPath, ctx)
                // getEnum returns a platform type, so this branch keeps the when exhaustive; an
                // IllegalArgumentException is not caught below.
                null -> throw IllegalArgumentException("Signing type not given for signing task")
            }
        } catch (e: ConfigException) {
            // The message lists every SigningType name, comma separated, after
            // "<parentPath>.type"; only Missing is classed MISSING, any other ConfigException is
            // WRONG_TYPE.
            ParsingError(
                "$parentPath.$signingTypeConfigKey should be one of ${SigningType.values().joinToString { it.name }}",
                if (e is ConfigException.Missing) ParsingErrorCause.MISSING else ParsingErrorCause.WRONG_TYPE
            ).toParsingResult()
        }
    }
}
