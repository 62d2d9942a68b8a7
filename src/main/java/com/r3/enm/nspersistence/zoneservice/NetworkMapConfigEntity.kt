/*
 * Stores a network map service's settings as a JPA entity and converts them to and from the
 * user-facing UserNetworkMapConfig. fromUserConfig builds a new, unsaved entity from a user
 * config. toUserNetworkmapConfig rebuilds a user config, handing each nested entity to its own
 * converter. removeIds clones a stored entity so that it can be saved again as fresh rows. The
 * auth service config and subzone id have no columns here, so callers must pass them in again each
 * time they convert back.
 */
package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.nsconfig.user.UserNetworkMapConfig
import com.r3.enm.nsconfig.user.UserRemoteAuthServiceConfig
import com.r3.enm.nsconfig.user.UserRemoteENMServiceConfig
import com.r3.enm.nsconfig.user.UserSSLConfig
import com.r3.enm.nsconfig.user.UserVersionInfoValidationConfig

import java.io.Serializable
import java.time.Instant

import javax.persistence.CascadeType
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.OneToOne
import javax.persistence.Table

import net.corda.core.utilities.NetworkHostAndPort

/**
 * Each instance is one row of network_map_config, and each nested setting is a row in its own
 * table, linked by a join column. Every one-to-one link uses CascadeType.ALL, so saving, merging
 * or deleting this entity does the same to the linked rows. The id comes from a sequence. It stays
 * null until the entity is persisted, which is why it is the one mutable key field. zoneToken and
 * lastModified implement DeployableConfiguration, and lastModified can be reassigned after
 * construction.
 */
@Entity
@Table(name = "network_map_config")
data class NetworkMapConfigEntity (
    @GeneratedValue(strategy = GenerationType.SEQUENCE)
    @Id var id: Long?,
    @Column(name = "bind_host") val bindHost: String,
    @Column(name = "bind_port") val bindPort: Int,
    @OneToOne(cascade = [CascadeType.ALL]) @JoinColumn(name = "database_config_id") val database: DatabaseConfigEntity,
    @Column(name = "polling_interval") val pollingInterval: Long,
    @Column(name = "new_pki_only") val newPKIOnly: Boolean? = null,
    @Column(name = "min_platform_version") val minimumPlatformVersion: Int? = null,
    @OneToOne(cascade = [CascadeType.ALL]) @JoinColumn(name = "local_signer_config_id") val localSigner: LocalSignerConfigEntity? = null,
    @OneToOne(cascade = [CascadeType.ALL]) @JoinColumn(name = "enm_listener_id") val enmListener: SocketConfigEntity? = null,
    @OneToOne(cascade = [CascadeType.ALL]) @JoinColumn(name = "admin_listener_id") val adminListener: SocketConfigEntity? = null,
    @Column(name = "check_revocation") val checkRevocation: Boolean? = null,
    @OneToOne(cascade = [CascadeType.ALL]) @JoinColumn(name = "im_client_config_id") val identityManager: SocketConfigEntity? = null,
    @OneToOne(cascade = [CascadeType.ALL]) @JoinColumn(name = "revocation_client_config_id") val revocation: SocketConfigEntity? = null,
    @OneToOne(cascade = [CascadeType.ALL]) @JoinColumn(name = "shell_config_id") val shell: ShellConfigEntity? = null,
    @Column(name = "zone_token") override val zoneToken: String,
    @Column(name = "last_modified") override var lastModified: Instant,
    @Column(name = "fallback_cert_chain_hash") var fallbackVerificationCertificateChainHash: String? = null
) : DeployableConfiguration, Serializable {

    // Exposes this service's own bind address as a remote-service config. Only the host, port and
    // ssl vary between calls. The two boolean flags are always false and true, and the final
    // argument is always null.
    fun toUserRemoteENMServiceConfig(ssl: UserSSLConfig?): UserRemoteENMServiceConfig = UserRemoteENMServiceConfig(
            bindHost,
            bindPort,
            false,
            true,
            ssl,
            null
    )

    // Each optional nested config maps to null when absent. The auth config is passed on as a
    // copy, not the caller's instance, and the numeric subzone id becomes the auth object id as its
    // decimal string, e.g. 42 becomes "42".
    fun toUserNetworkmapConfig(authServiceConfig: UserRemoteAuthServiceConfig?,
                               subzoneId: Long?): UserNetworkMapConfig =
        UserNetworkMapConfig(
                NetworkHostAndPort(bindHost, bindPort),
                database.toUserENMDBConfig(),
                pollingInterval,
                UserVersionInfoValidationConfig(
                        newPKIOnly,
                        minimumPlatformVersion
                ),
                localSigner?.toUserLocalSignerConfig(),
                enmListener?.toUserSocketConfig(),
                adminListener?.toUserSocketConfig(),
                checkRevocation,
                identityManager?.toUserRemoteENMServiceConfig(),
                revocation?.toUserRemoteENMServiceConfig(),
                shell?.toUserShellConfig(),
                authServiceConfig = authServiceConfig?.copy(),
                authObjectId = subzoneId?.toString(),
                fallbackVerificationCertificateChainHash = fallbackVerificationCertificateChainHash
        )

    // Produces an unsaved copy: this id and the ids of every nested config are cleared, so
    // persisting the copy with the cascades creates new rows instead of overwriting the rows this
    // entity came from.
    fun removeIds() = this.copy(
            id = null,
            database = this.database.removeIds(),
            localSigner = this.localSigner?.removeIds(),
            enmListener = this.enmListener?.removeIds(),
            adminListener = this.adminListener?.removeIds(),
            identityManager = this.identityManager?.removeIds(),
            revocation = this.revocation?.removeIds(),
            shell = this.shell?.removeIds()
    )

    // Holds the conversion from the user-facing form, so an entity can be created without an
    // existing row.
    companion object {
        // The id is null, so persisting the result inserts a new row. Absent versionInfoValidation
        // leaves both newPKIOnly and minimumPlatformVersion null. The zone token is not taken from
        // the user config and starts as an empty string. lastModified is the time of conversion,
        // not any time recorded in the user config. A round trip through toUserNetworkmapConfig
        // and back keeps every stored field. It drops the auth service config and the subzone id,
        // because no field here holds them.
        fun fromUserConfig(userConfig: UserNetworkMapConfig) = NetworkMapConfigEntity(
                id = null,
                bindHost = userConfig.address.host,
                bindPort = userConfig.address.port,
                database = DatabaseConfigEntity.fromUserConfig(userConfig.database),
                pollingInterval = userConfig.pollingInterval,
                newPKIOnly = userConfig.versionInfoValidation?.newPKIOnly,
                minimumPlatformVersion = userConfig.versionInfoValidation?.minimumPlatformVersion,
                localSigner = LocalSignerConfigEntity.fromUserConfig(userConfig.localSigner),
                enmListener = SocketConfigEntity.fromUserConfig(userConfig.enmListener),
                adminListener = SocketConfigEntity.fromUserConfig(userConfig.adminListener),
                checkRevocation = userConfig.checkRevocation,
                identityManager = SocketConfigEntity.fromUserConfig(userConfig.identityManager),
                revocation = SocketConfigEntity.fromUserConfig(userConfig.revocation),
                shell = ShellConfigEntity.fromUserConfig(userConfig.shell),
                zoneToken = "",
                lastModified = Instant.now(),
                fallbackVerificationCertificateChainHash =  userConfig.fallbackVerificationCertificateChainHash
        )
    }
}
