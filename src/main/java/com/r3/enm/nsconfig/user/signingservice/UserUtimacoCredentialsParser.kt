/*
 * Parses Utimaco credentials by reading a mode enum and handing the rest of the block to the
 * parser for the matching credentials class. A missing or unreadable mode becomes a ParsingError
 * that lists the allowed values.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigParser
import com.r3.enm.nsconfig.ParsingError
import com.r3.enm.nsconfig.ParsingErrorCause
import com.r3.enm.nsconfig.ParsingResult
import com.r3.enm.nsconfig.common.UserUtimacoCardReaderCredentialsConfig
import com.r3.enm.nsconfig.common.UserUtimacoCredentialsConfig
import com.r3.enm.nsconfig.common.UserUtimacoKeyFileCredentialsConfig
import com.r3.enm.nsconfig.common.UserUtimacoPasswordCredentialsConfig
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.toParsingResult
import com.typesafe.config.Config
import com.typesafe.config.ConfigException

class UserUtimacoCredentialsParser : ConfigParser<UserUtimacoCredentialsConfig> {
    override fun parse(config: Config, parentPath: String, ctx: LoggingContext): ParsingResult<out UserUtimacoCredentialsConfig> {
        // The key comes from the enum's simple name with its first letter lowered, so Mode is read
        // from the key mode; the same key appears in the error message.
        val trimmedPath = UserUtimacoCredentialsConfig.Mode::class.simpleName?.decapitalize()
        return try {
            when (config.getEnum(UserUtimacoCredentialsConfig.Mode::class.java, trimmedPath)) {
                // The mode key is removed first, so the concrete parser sees only its own fields.
                UserUtimacoCredentialsConfig.Mode.PASSWORD -> parseAs<UserUtimacoPasswordCredentialsConfig>(config.withoutPath(trimmedPath), parentPath, ctx)
                UserUtimacoCredentialsConfig.Mode.CARD_READER -> parseAs<UserUtimacoCardReaderCredentialsConfig>(config.withoutPath(trimmedPath), parentPath, ctx)
                UserUtimacoCredentialsConfig.Mode.KEY_FILE -> parseAs<UserUtimacoKeyFileCredentialsConfig>(config.withoutPath(trimmedPath), parentPath, ctx)
                null -> throw IllegalArgumentException("Mode not given for Utimaco Credentials Config")
            }
        } catch (e: ConfigException) {
            // A missing key reports MISSING; any other config error, such as an unknown enum
            // value, reports WRONG_TYPE.
            ParsingError(
                    "$parentPath.$trimmedPath should be one of ${UserUtimacoCredentialsConfig.Mode.values()
                            .joinToString { it.name }}",
                    if (e is ConfigException.Missing) ParsingErrorCause.MISSING else ParsingErrorCause.WRONG_TYPE
            ).toParsingResult()
        }
    }
}
