/*
 * Holds one labelled signing task configuration as a database row whose config column is the
 * task's HOCON text. fromUserConfig turns a user config into a new row by rendering it to text.
 * toUserSigningTaskConfig reverses that: it parses the text, logs a copy with passwords masked,
 * and rejects any parse error. It then hands the result to replaceSubzoneIdAndServiceLocations,
 * which picks new service locations from the caller's maps according to the task's concrete type.
 * removeIds copies a row without its identity.
 */
package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigErrors
import com.r3.enm.nsconfig.ConfigFile
import com.r3.enm.nsconfig.ConfigParsingException
import com.r3.enm.nsconfig.createMaskedConfig
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.runtime.RuntimeConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningTaskConfig
import com.r3.enm.nsconfig.user.ConfigFileServiceType
import com.r3.enm.nsconfig.user.UserRemoteENMServiceConfig
import com.r3.enm.nsconfig.user.signingservice.UserCRLSigningTaskConfig
import com.r3.enm.nsconfig.user.signingservice.UserCSRSigningTaskConfig
import com.r3.enm.nsconfig.user.signingservice.UserNetworkMapSigningTaskConfig
import com.r3.enm.nsconfig.user.signingservice.UserNetworkParametersSigningTaskConfig
import com.r3.enm.nsconfig.user.signingservice.UserSigningTaskConfig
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

/**
 * The id stays null until the database sequence assigns one when the row is first persisted; label
 * and config are the only stored data.
 */
@Entity
@Table(name = "signer_config_task")
data class SignerTaskConfigEntity(
        @Id
        @GeneratedValue(strategy = GenerationType.SEQUENCE)
        val id: Long? = null,

        @Column
        val label: String,

        @Column
        val config: String) {

    /**
     * The result pairs this row's label with the rebuilt config. A ConfigException during parsing
     * becomes a ConfigParsingException, and non-fatal parse errors become an IllegalStateException
     * from check.
     */
    fun toUserSigningTaskConfig(ctx: LoggingContext, caServiceLocations: Map<String, UserRemoteENMServiceConfig>, nonCaServiceLocations: Map<String, UserRemoteENMServiceConfig>): Pair<String, UserSigningTaskConfig<RuntimeSigningTaskConfig>> {
        // Parsing and substitution resolution happen before logging, so the masked copy is logged
        // even when the later typed parse fails.
        val config = ConfigFactory.parseString(this.config, ConfigParseOptions.defaults().setAllowMissing(true)).resolve().also {
            // Values of fields named "password" are masked in the logged copy only; the parsed
            // config itself keeps them.
            val maskedConfig = createMaskedConfig(UserSigningTaskConfig::class, it, "password")
            ctx.ops.info("Passwords in '${UserSigningTaskConfig::class.simpleName}' configuration file are removed from logs.")
            ctx.ops.info(maskedConfig.root().render(ConfigRenderOptions.defaults().setOriginComments(false)))
        }
        val parsedConfig = try {
            val parsingResult = config.parseAs(UserSigningTaskConfig::class, ctx = ctx)
            ConfigFile(parsingResult.result, parsingResult.errors.toMutableSet())
        } catch (e: ConfigException) {
            // Substitution failures get their own error code; both branches pass the exception
            // message as a one-element list, or an empty list when the message is null.
            if (e is ConfigException.UnresolvedSubstitution) {
                throw ConfigParsingException("Config substitution error", e, ConfigErrors.SUBSTITUTION_ERROR, e.message?.let { listOf(it) } ?: emptyList())
            }
            throw ConfigParsingException("Error while validating config.", e, ConfigErrors.PARSE_ERROR, e.message?.let { listOf(it) } ?: emptyList())
        }
        // parseAs can report errors without throwing, so a non-empty error set must still stop
        // here.
        check(parsedConfig.parseErrors.isEmpty()) { "Could not parse stored configuration: ${parsedConfig.parseErrors}" }

        // Only the raw UserSigningTaskConfig type is checked; the generic argument is erased, so
        // the cast cannot verify it.
        @Suppress("UNCHECKED_CAST")
        val signingTaskConfig = parsedConfig.config as UserSigningTaskConfig<RuntimeSigningTaskConfig>
        return label to replaceSubzoneIdAndServiceLocations(signingTaskConfig, caServiceLocations, nonCaServiceLocations)
    }

    companion object {
        /**
         * No id is passed, so persisting the returned entity inserts a new row.
         */
        fun fromUserConfig(label: String, userConfig: UserSigningTaskConfig<RuntimeConfig>): SignerTaskConfigEntity {
            return SignerTaskConfigEntity(
                    label = label,
                    config = userConfig.toText().toString()
            )
        }

        /**
         * For NetworkMap service we need to resolve sub zone id if specified by the alias.
         * The sub zone id is the last '-'-separated part of the alias.
         *
         * @return sub zone id if present in the alias, otherwise null
         */
        private fun getSubZoneIdFromAlias(serviceLocationAlias: String?): Long? {
            // A null alias means there is no sub zone.
            if (serviceLocationAlias == null) {
                return null
            }

            val parts = serviceLocationAlias.split("-")
            // Only aliases that start with the network-map default alias and contain a '-' are
            // considered; for example, that alias followed by "-12" yields 12.
            return if (serviceLocationAlias.startsWith(ConfigFileServiceType.NETWORK_MAP.defaultAlias) && parts.size > 1) {
                // A last segment that is not a number, such as "abc", gives null rather than an
                // exception.
                parts.last().toLongOrNull()
            } else {
                null
            }
        }

        /**
         * Return service locations with updated [UserRemoteENMServiceConfig.subZoneId] parameter
         */
        private fun getNewServiceLocationsWithCorrectSubzone(serviceLocationAlias: String, currentServiceLocations: UserRemoteENMServiceConfig): UserRemoteENMServiceConfig {
            // subZoneId is always overwritten, so a location whose alias carries no number loses
            // any sub zone id it had.
            val subzoneId = getSubZoneIdFromAlias(serviceLocationAlias)
            return currentServiceLocations.copy(subZoneId = subzoneId)
        }

        /**
         * Replaces the service locations (and sub zone ids) of the signing task config with the given ones.
         */
        private fun replaceSubzoneIdAndServiceLocations(
                signingTaskConfig: UserSigningTaskConfig<RuntimeSigningTaskConfig>,
                caServiceLocations: Map<String, UserRemoteENMServiceConfig>,
                nonCaServiceLocations: Map<String, UserRemoteENMServiceConfig>): UserSigningTaskConfig<RuntimeSigningTaskConfig> =
                when (signingTaskConfig) {
                    is UserNetworkMapSigningTaskConfig -> {
                        // The stored location list is replaced entirely by every non-CA location,
                        // keyed by alias; an empty map leaves the task with an empty list.
                        val destination = nonCaServiceLocations.map { getNewServiceLocationsWithCorrectSubzone(it.key, it.value) }
                        signingTaskConfig.copy(
                                serviceLocation = destination
                        )
                    }
                    is UserNetworkParametersSigningTaskConfig -> {
                        // This case is handled the same way as the network-map case, including the
                        // sub zone derived from each alias.
                        val destination = nonCaServiceLocations.map { getNewServiceLocationsWithCorrectSubzone(it.key, it.value) }
                        signingTaskConfig.copy(
                                serviceLocation = destination
                        )
                    }
                    is UserCRLSigningTaskConfig -> {
                        val revocationAlias = ConfigFileServiceType.REVOCATION.defaultAlias
                        // Only the entry under the revocation default alias is used; if it is
                        // absent, the stored locations are kept unchanged.
                        val newRevocationAddress: UserRemoteENMServiceConfig? = caServiceLocations[revocationAlias]
                        if (newRevocationAddress != null) {
                            signingTaskConfig.copy(
                                    serviceLocation = listOf(newRevocationAddress)
                            )
                        } else {
                            signingTaskConfig
                        }
                    }
                    is UserCSRSigningTaskConfig -> {
                        val issuanceAlias = ConfigFileServiceType.ISSUANCE.defaultAlias
                        // Only the entry under the issuance default alias is used; if it is
                        // absent, the stored locations are kept unchanged.
                        val newIssuanceAddress: UserRemoteENMServiceConfig? = caServiceLocations[issuanceAlias]
                        if (newIssuanceAddress != null) {
                            signingTaskConfig.copy(
                                    serviceLocation = listOf(newIssuanceAddress)
                            )
                        } else {
                            signingTaskConfig
                        }
                    }
                    else -> signingTaskConfig
                }
    }

    /**
     * The copy keeps label and config but has no database identity, so persisting it creates a
     * fresh row with a new sequence value.
     */
    fun removeIds(): SignerTaskConfigEntity =
            this.copy(id = null)
}
