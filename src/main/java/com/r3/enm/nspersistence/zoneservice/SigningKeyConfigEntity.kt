/*
 * Stores a signing key configuration as a label plus its raw config text, and turns that text back
 * into a typed config when it is loaded. On the way in, the text is parsed, substitutions are
 * resolved, and a copy with passwords masked is logged. It is then bound to UserSigningKeyConfig,
 * and both thrown exceptions and collected parse errors make loading fail. fromUserConfig goes the
 * other way, rendering a user config back to text.
 */
package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigErrors
import com.r3.enm.nsconfig.ConfigFile
import com.r3.enm.nsconfig.ConfigParsingException
import com.r3.enm.nsconfig.createMaskedConfig
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.runtime.RuntimeConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningKeyConfig
import com.r3.enm.nsconfig.user.signingservice.UserSigningKeyConfig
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
@Table(name = "signer_config_key")
data class SigningKeyConfigEntity(
        @Id @GeneratedValue(strategy = GenerationType.SEQUENCE) var id: Long? = null,
        @Column var label: String,
        @Column var config: String) {

    fun toUserSigningKeyConfig(ctx: LoggingContext): Pair<String, UserSigningKeyConfig<RuntimeSigningKeyConfig>> {

        // allowMissing(true) makes missing included resources count as empty instead of raising an
        // error.
        val parsedConfig = ConfigFactory.parseString(
                config,
                ConfigParseOptions.defaults().setAllowMissing(true)
        )

        //resolve substitutions
        val resolvedConfig = parsedConfig.resolve()

        //print masked config
        val maskedConfig = createMaskedConfig(UserSigningKeyConfig::class, resolvedConfig, "password")

        // Only the masked copy is rendered to the log, so stored passwords never reach the output.
        ctx.ops.info("Passwords in '${UserSigningKeyConfig::class.simpleName}' configuration file are removed from logs.")
        ctx.ops.info(maskedConfig.root().render(ConfigRenderOptions.defaults().setOriginComments(false)))

        //validate config
        val configFile = try {
            val parsedFile = resolvedConfig.parseAs<UserSigningKeyConfig<*>>(ctx)

            // parseAs binds against a star-projected type, so the result is cast unchecked to the
            // runtime-typed form the caller expects.
            @Suppress("UNCHECKED_CAST")
            ConfigFile(parsedFile.result as UserSigningKeyConfig<RuntimeSigningKeyConfig>, parsedFile.errors.toMutableSet())
        } catch (e: ConfigException) {
            // A substitution failure is reported as SUBSTITUTION_ERROR, and any other
            // ConfigException as PARSE_ERROR. The original message is kept when it is non-null.
            if (e is ConfigException.UnresolvedSubstitution) {
                throw ConfigParsingException(
                        "Config substitution error",
                        e,
                        ConfigErrors.SUBSTITUTION_ERROR,
                        listOfNotNull(e.message)
                )
            }

            throw ConfigParsingException(
                    "Error while validating config.",
                    e,
                    ConfigErrors.PARSE_ERROR,
                    listOfNotNull(e.message)
            )
        }

        // Binding can collect errors without throwing, so a non-empty set still fails here with an
        // IllegalStateException.
        check(configFile.parseErrors.isEmpty()) {
            "Could not parse stored configuration: ${configFile.parseErrors}"
        }

        return Pair(label, configFile.config)
    }

    /**
     * Clearing the id lets the copy be persisted as a new row with a fresh sequence value.
     */
    fun removeIds(): SigningKeyConfigEntity {
        return this.copy(id = null)
    }

    companion object {
        fun fromUserConfig(label: String, userConfig: UserSigningKeyConfig<out RuntimeConfig>): SigningKeyConfigEntity {
            // id is null so the sequence assigns it on save.
            return SigningKeyConfigEntity(null, label, userConfig.toText().toString())
        }
    }
}
