/*
 * Parses a signing-key config by reading its "type" value first and then handing the whole config
 * to parseAs with the matching concrete class, passing parentPath and ctx through. A missing or
 * unusable "type" value becomes a ParsingError result that lists every KeyType name, instead of an
 * exception.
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

class UserSigningKeyConfigParser : ConfigParser<UserSigningKeyConfig<*>> {

    override fun parse(config: Config, parentPath: String, ctx: LoggingContext): ParsingResult<out UserSigningKeyConfig<*>> {
        val path = "type"
        return try {
            // getEnum throws a ConfigException if the key is absent or its value is not a KeyType
            // constant name, and the catch below turns that into an error result.
            val type = config.getEnum(KeyType::class.java, path)
            when (type) {
                KeyType.LOCAL -> config.parseAs(UserLocalSigningKeyConfig::class, parentPath, ctx)
                KeyType.UTIMACO_HSM -> config.parseAs(UserUtimacoHsmSigningKeyConfig::class, parentPath, ctx)
                KeyType.GEMALTO_HSM -> config.parseAs(UserGemaltoHsmSigningKeyConfig::class, parentPath, ctx)
                KeyType.SECUROSYS_HSM -> config.parseAs(UserSecurosysHsmSigningKeyConfig::class, parentPath, ctx)
                KeyType.AZURE_KEY_VAULT_HSM -> config.parseAs(UserAzureKeyVaultHsmSigningKeyConfig::class, parentPath, ctx)
                // A ConfigException raised inside any of these parseAs calls is also caught below,
                // because the calls sit inside the try.
                KeyType.AMAZON_CLOUD_HSM -> config.parseAs(UserCloudHsmSigningKeyConfig::class, parentPath, ctx)
                else -> throw IllegalArgumentException("Unsupported key type $type")
            }
        } catch (e: ConfigException) {
            // For example, with parentPath "keys.k1" the message begins "keys.k1.type should be
            // one of". ConfigException.Missing maps to MISSING, and any other ConfigException maps
            // to WRONG_TYPE.
            ParsingError(
                    "$parentPath.$path should be one of ${KeyType.values().joinToString { it.name }}",
                    if (e is ConfigException.Missing) ParsingErrorCause.MISSING else ParsingErrorCause.WRONG_TYPE
            ).toParsingResult()
        }
    }
}
