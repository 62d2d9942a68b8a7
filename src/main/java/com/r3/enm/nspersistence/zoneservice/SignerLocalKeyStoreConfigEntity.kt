/*
 * Stores a local keystore signer configuration as one text column in the
 * signer_config_local_keystore table and turns it back into a UserLocalKeyStoreConfig.
 * fromUserConfig saves the text from toText, and toUserLocalKeyStoreConfig parses and resolves
 * that text, logs a masked copy, then binds it to the config class.
 */
package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigErrors
import com.r3.enm.nsconfig.ConfigFile
import com.r3.enm.nsconfig.ConfigParsingException
import com.r3.enm.nsconfig.createMaskedConfig
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.user.signingservice.UserLocalKeyStoreConfig
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigRenderOptions

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Table

@Entity
@Table(name = "signer_config_local_keystore")
data class SignerLocalKeyStoreConfigEntity(
        @Id
        @GeneratedValue(strategy = GenerationType.SEQUENCE)
        val id: Long?,
        @Column
        val config: String
) {
    companion object {
        fun fromUserConfig(userConfig: UserLocalKeyStoreConfig): SignerLocalKeyStoreConfigEntity {
            return SignerLocalKeyStoreConfigEntity(null, userConfig.toText().toString())
        }
    }

    fun toUserLocalKeyStoreConfig(ctx: LoggingContext): UserLocalKeyStoreConfig {
        val config = ConfigFactory.parseString(this.config, ConfigParseOptions.defaults().setAllowMissing(true)).resolve()

        // The raw config is never logged; only this copy, masked for the "password" key, is
        // rendered, without origin comments.
        val maskedConfig = createMaskedConfig(UserLocalKeyStoreConfig::class, config, "password")
        ctx.ops.info("Passwords in '${UserLocalKeyStoreConfig::class.simpleName}' configuration file are removed from logs.")
        ctx.ops.info(maskedConfig.root().render(ConfigRenderOptions.defaults().setOriginComments(false)))

        return try {
            val parsingResult = config.parseAs(UserLocalKeyStoreConfig::class, ctx = ctx)
            val configFile = ConfigFile(parsingResult.result, parsingResult.errors.toMutableSet())
            // Any binding error becomes an IllegalStateException, which is not a ConfigException,
            // so it passes the catch below unchanged.
            if (configFile.parseErrors.isNotEmpty()) {
                throw IllegalStateException("Could not parse stored configuration: ${configFile.parseErrors}")
            }
            configFile.config
        } catch (ex: ConfigException) {
            // Unresolved substitutions map to SUBSTITUTION_ERROR and every other ConfigException
            // maps to PARSE_ERROR; listOfNotNull gives an empty detail list when the message is
            // null.
            when (ex) {
                is ConfigException.UnresolvedSubstitution ->
                    throw ConfigParsingException("Config substitution error", ex, ConfigErrors.SUBSTITUTION_ERROR,
                            listOfNotNull(ex.message))
                else -> throw ConfigParsingException("Error while validating config.", ex, ConfigErrors.PARSE_ERROR,
                        listOfNotNull(ex.message))
            }
        }
    }
}
