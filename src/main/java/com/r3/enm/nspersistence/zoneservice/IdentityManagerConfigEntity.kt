/*
 * Converts an identity manager configuration between the user-facing UserIMConfig form and a JPA
 * entity that owns its database, workflow, signer, shell and admin listener child entities.
 * fromUserConfig builds a new, unsaved entity from user config, and toUserIMConfig maps a stored
 * entity back into user config. removeIds gives a copy whose own id and every child id are
 * cleared, so saving it inserts fresh rows. Because each relation cascades ALL, child entities are
 * saved and deleted together with this parent.
 */
package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.nsconfig.user.UserIMConfig
import com.r3.enm.nsconfig.user.UserRemoteAuthServiceConfig

import java.io.Serializable
import java.time.Instant

import javax.persistence.CascadeType
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.FetchType
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.OneToMany
import javax.persistence.OneToOne
import javax.persistence.Table

import net.corda.core.utilities.NetworkHostAndPort

/**
 * zoneToken and lastModified implement DeployableConfiguration; lastModified is a var so it can be
 * updated on an existing entity without a copy.
 */
@Entity
@Table(name = "identity_manager_config")
data class IdentityManagerConfigEntity(
        @Id
        @GeneratedValue(strategy = GenerationType.SEQUENCE)
        val id: Long?,

        @Column(name = "host_name")
        val host: String,

        @Column(name = "port")
        val port: Int,

        @OneToOne(cascade = [CascadeType.ALL])
        @JoinColumn(name = "database_config_id")
        val database: DatabaseConfigEntity,

        @OneToMany(cascade = [CascadeType.ALL], fetch = FetchType.EAGER)
        @JoinColumn(name = "identity_manager_config_id")
        val workflows: MutableSet<WorkflowConfigEntity>,

        @OneToOne(cascade = [CascadeType.ALL])
        @JoinColumn(name = "local_signer_config_id")
        val localSigner: LocalSignerConfigEntity? = null,

        @OneToOne(cascade = [CascadeType.ALL])
        @JoinColumn(name = "shell_config_id")
        val shell: ShellConfigEntity? = null,

        @OneToOne(cascade = [CascadeType.ALL])
        @JoinColumn(name = "admin_listener_id")
        val adminListener: SocketConfigEntity? = null,

        @Column(name = "crl_issuer")
        val crlIssuer: String? = null,

        @Column(name = "zone_token")
        override val zoneToken: String,

        @Column(name="last_modified")
        override var lastModified: Instant

) : Serializable, DeployableConfiguration {

    /**
     * Each child entity is mapped through its own converter, and host and port are joined into a
     * single NetworkHostAndPort address.
     */
    fun toUserIMConfig(authServiceConfig: UserRemoteAuthServiceConfig?): UserIMConfig {
        val addressObj = NetworkHostAndPort(host, port)
        val databaseConfig = database.toUserENMDBConfig()
        // Workflows become a map keyed by alias; if two entities share an alias, toMap keeps the
        // one iterated last, so the other is dropped.
        val workflowsConfig = workflows.map { Pair(it.alias, it.toUserWorkflowConfig()) }.toMap()
        // Absent optional children stay null in the result rather than turning into default
        // configs.
        val localSignerConfig = localSigner?.toUserLocalSignerConfig()
        val shellConfig = shell?.toUserShellConfig()
        // The auth service config is not stored in this entity, so it comes from the caller and
        // may be null.
        return UserIMConfig(
                address = addressObj,
                database = databaseConfig,
                workflows = workflowsConfig,
                localSigner = localSignerConfig,
                shell = shellConfig,
                adminListener = adminListener?.toUserSocketConfig(),
                authServiceConfig = authServiceConfig?.copy(),
                crlIssuer = crlIssuer
        )
    }

    /**
     * Clears ids on the whole graph, including each workflow in a new set, so no child row is
     * shared with the source entity.
     */
    fun removeIds(): IdentityManagerConfigEntity {
        return copy(
                id = null,
                database = this.database.removeIds(),
                workflows = this.workflows.map { it.removeIds() }.toMutableSet(),
                localSigner = localSigner?.removeIds(),
                shell = shell?.removeIds(),
                adminListener = adminListener?.removeIds()
        )
    }

    companion object {
        /**
         * The id is null so the sequence generator assigns one on save; the zone token starts
         * empty and lastModified is the creation time.
         */
        fun fromUserConfig(userConfig: UserIMConfig): IdentityManagerConfigEntity {
            return IdentityManagerConfigEntity(
                    id = null,
                    host = userConfig.address.host,
                    port = userConfig.address.port,
                    database = DatabaseConfigEntity.fromUserConfig(userConfig.database),
                    workflows = userConfig.workflows.map { (alias, workflow) -> WorkflowConfigEntity.fromUserConfig(workflow, alias) }.toMutableSet(),
                    localSigner = LocalSignerConfigEntity.fromUserConfig(userConfig.localSigner),
                    shell = ShellConfigEntity.fromUserConfig(userConfig.shell),
                    adminListener = SocketConfigEntity.fromUserConfig(userConfig.adminListener),
                    crlIssuer = userConfig.crlIssuer,
                    zoneToken = "",
                    lastModified = Instant.now()
            )
        }
    }
}
