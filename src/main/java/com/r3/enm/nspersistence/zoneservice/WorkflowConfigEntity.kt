/*
 * Maps a stored workflow configuration row to and from the user-level issuance or revocation
 * service config. One table holds both kinds, told apart by type. Issuance-only fields (update
 * interval, key rotation) and revocation-only fields (CRL cache timeout, CRL files) stay null or
 * default for the other kind. fromUserConfig flattens a user config into the entity and stores
 * plugin config as HOCON text. toUserWorkflowConfig rebuilds the matching user config and parses
 * that text back.
 */
package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.nsconfig.runtime.RuntimeIMServiceConfig
import com.r3.enm.nsconfig.user.ConfigFileServiceType
import com.r3.enm.nsconfig.user.UserCrrWorkflowConfig
import com.r3.enm.nsconfig.user.UserCsrWorkflowConfig
import com.r3.enm.nsconfig.user.UserIMServiceConfig
import com.r3.enm.nsconfig.user.UserIssuanceServiceConfig
import com.r3.enm.nsconfig.user.UserRevocationServiceConfig
import com.r3.enm.nsconfig.user.UserVersionInfoValidationConfig
import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigRenderOptions
import java.io.Serializable
import java.nio.file.Path
import java.nio.file.Paths
import javax.persistence.CascadeType
import javax.persistence.CollectionTable
import javax.persistence.Column
import javax.persistence.ElementCollection
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.FetchType
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.OneToOne
import javax.persistence.Table

@Entity
@Table(name = "workflow_config")
data class WorkflowConfigEntity(

        @Id
        @GeneratedValue(strategy = GenerationType.SEQUENCE)
        var id: Long? = null,

        @Enumerated(EnumType.STRING)
        @Column(name = "type")
        var type: ConfigFileServiceType,

        @Column(name = "plugin_class")
        var pluginClass: String,

        @Column(name = "plugin_jar_path")
        var pluginJar: String?,

        @Column(name = "alias")
        var alias: String,

        @OneToOne(cascade = [CascadeType.ALL])
        @JoinColumn(name = "enm_listener_id")
        var enmListener: SocketConfigEntity?,

        // Issuance Workflow Specific
        @Column(name = "update_interval")
        var updateInterval: Long?,

        // Revocation Workflow Specific
        @Column(name = "crl_cache_timeout")
        var crlCacheTimeout: Long?,

        @ElementCollection(fetch = FetchType.EAGER)
        @CollectionTable(name = "workflow_config_crl_files", joinColumns = [(JoinColumn(name = "workflow_config_id"))])
        @Column(name = "crl_files")
        var crlFiles: Set<String>?,

        @Column(name = "plugin_config", nullable = true)
        var config: String?,

        @Column(name = "allow_key_rotation")
        var allowKeyRotation: Boolean
) : Serializable {

    /**
     * The non-null assertions throw NullPointerException when a row lacks the fields its type
     * needs, for example an ISSUANCE row with a null update_interval.
     */
    fun toUserWorkflowConfig(): UserIMServiceConfig<RuntimeIMServiceConfig> {
        val pluginJarPath = if (pluginJar == null) {
            null
        } else {
            // The string was written with Path.toString in fromUserConfig, so Paths.get turns it
            // back into an equivalent Path.
            Paths.get(pluginJar)
        }
        // Only ISSUANCE takes this branch, and every other type value builds a revocation config.
        return if (type == ConfigFileServiceType.ISSUANCE) {
            // Version info validation is not persisted, so a fresh default
            // UserVersionInfoValidationConfig is supplied. The plugin config text is parsed back,
            // and a null column stays null.
            UserIssuanceServiceConfig(
                    updateInterval = updateInterval!!,
                    UserVersionInfoValidationConfig(),
                    plugin = UserCsrWorkflowConfig(
                            pluginClass,
                            pluginJarPath,
                            alias,
                            config?.let { ConfigFactory.parseString(it) }),
                    alias = alias,
                    enmListener = enmListener?.toUserSocketConfig(),
                    allowKeyRotation = allowKeyRotation)
        } else {
            // allowKeyRotation is not passed on this branch. The CRL files come from a set, so
            // duplicates in the original list were dropped on save.
            UserRevocationServiceConfig(
                    plugin = UserCrrWorkflowConfig(
                            pluginClass,
                            pluginJarPath,
                            alias,
                            config?.let { ConfigFactory.parseString(it) }),
                    crlCacheTimeout = crlCacheTimeout!!,
                    crlFiles = crlFiles!!.toList(),
                    alias = alias,
                    enmListener = enmListener?.toUserSocketConfig())
        }
    }

    /**
     * The copy has a null id, so persisting it inserts a new row instead of updating this one, and
     * the listener's ids are cleared through its own removeIds. As a data class copy it is
     * shallow, so crlFiles refers to the same set.
     */
    fun removeIds(): WorkflowConfigEntity {
        return this.copy(id = null, enmListener = enmListener?.removeIds())
    }

    companion object {
        /**
         * Type is ISSUANCE only when the config is a UserIssuanceServiceConfig, and any other
         * subtype is recorded as REVOCATION. The safe casts leave the other kind's fields null,
         * and allowKeyRotation falls back to false. The alias comes from the parameter.
         */
        fun fromUserConfig(userConfig: UserIMServiceConfig<*>, alias: String): WorkflowConfigEntity =
                WorkflowConfigEntity(
                        id = null,
                        type = if (userConfig is UserIssuanceServiceConfig) ConfigFileServiceType.ISSUANCE else ConfigFileServiceType.REVOCATION,
                        pluginClass = userConfig.plugin.pluginClass,
                        pluginJar = userConfig.plugin.pluginJar?.toString(),
                        alias = alias,
                        enmListener = SocketConfigEntity.fromUserConfig(userConfig.enmListener),
                        updateInterval = (userConfig as? UserIssuanceServiceConfig)?.updateInterval,
                        crlCacheTimeout = (userConfig as? UserRevocationServiceConfig)?.crlCacheTimeout,
                        crlFiles = (userConfig as? UserRevocationServiceConfig)?.crlFiles?.toSet(),
                        config = configToString(userConfig.plugin.config),
                        allowKeyRotation = (userConfig as? UserIssuanceServiceConfig)?.allowKeyRotation ?: false)

        /**
         * Renders the root object as HOCON rather than JSON, without comments or origin comments,
         * in a form ConfigFactory.parseString reads back. A null config yields null.
         */
        private fun configToString(
                config: Config?
        ) = config?.root()?.render(
                ConfigRenderOptions
                        .defaults()
                        .setOriginComments(false)
                        .setComments(false)
                        .setJson(false)
        )
    }
}
