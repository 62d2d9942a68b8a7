/*
 * Stores an HSM library configuration as one text column holding the output of toText, and reads
 * it back. toUserHsmLibraryConfig parses that text with Typesafe Config, logs a copy with password
 * values masked, and then maps the unmasked config onto UserHsmLibraryConfig.
 */
package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigErrors
import com.r3.enm.nsconfig.ConfigFile
import com.r3.enm.nsconfig.ConfigParsingException
import com.r3.enm.nsconfig.createMaskedConfig
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.ValidatableConfig
import com.r3.enm.nsconfig.user.signingservice.UserHsmLibraryConfig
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
@Table(name="signer_config_hsm")
data class SignerHsmLibraryConfigEntity(
  @Id
  @GeneratedValue(strategy = GenerationType.SEQUENCE) val id: Long? = null,
  @Column val config: String
) {
  companion object {
    fun fromUserConfig(userConfig: UserHsmLibraryConfig): SignerHsmLibraryConfigEntity {
      return SignerHsmLibraryConfigEntity(config =  userConfig.toText().toString())
    }
  }

  fun toUserHsmLibraryConfig(ctx: LoggingContext): UserHsmLibraryConfig {
    // resolve() expands substitutions before the text is mapped.
    val typesafeConfig = ConfigFactory.parseString(config, ConfigParseOptions.defaults().setAllowMissing(true)).resolve()
    // The masked copy only feeds the two log lines; mapping below uses the unmasked
    // typesafeConfig.
    val maskedConfig = createMaskedConfig(UserHsmLibraryConfig::class, typesafeConfig, "password")

    ctx.ops.info("Passwords in '${UserHsmLibraryConfig::class.simpleName}' configuration file are removed from logs.")
    ctx.ops.info(maskedConfig.root().render((ConfigRenderOptions.defaults().setOriginComments(false))))

    val configFile = try {
      // Mapping problems that do not throw are gathered into the ConfigFile's error set.
      typesafeConfig.parseAs<UserHsmLibraryConfig>(UserHsmLibraryConfig::class, ctx = ctx).let { ConfigFile(it.result as ValidatableConfig, it.errors.toMutableSet()) }
    } catch (e: ConfigException) {
      // Substitution failures get their own error code; any other ConfigException becomes
      // PARSE_ERROR, with the message as the only detail when present.
      if (e is ConfigException.UnresolvedSubstitution) {
        throw ConfigParsingException("Config substitution error", e, ConfigErrors.SUBSTITUTION_ERROR, e.message?.let { listOf(it) } ?: emptyList())
      }
      throw ConfigParsingException("Error while validating config.", e, ConfigErrors.PARSE_ERROR, e.message?.let { listOf(it) } ?: emptyList())
    }

    // Any gathered error throws IllegalStateException instead of returning a partial config.
    check(configFile.parseErrors.isEmpty()){ "Could not parse stored configuration: ${configFile.parseErrors}" }
    return configFile.config as UserHsmLibraryConfig
  }
}
