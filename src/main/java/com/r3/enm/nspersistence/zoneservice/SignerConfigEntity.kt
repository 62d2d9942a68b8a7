/*
 * Maps a signing service's user configuration to a JPA entity tree and back. fromUserConfig builds
 * a new unsaved entity with a null id and lastModified set to the current time.
 * toUserSigningServiceConfig rebuilds the user form, given externally supplied service locations.
 * The SSL setting is shared state: it is stored once on the entity, taken from a task's service
 * location, and on the way back it is pushed into every task's locations. removeIds gives a copy
 * with ids cleared on several children so the same contents can be saved as a new row set.
 */
package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.user.UserRemoteAuthServiceConfig
import com.r3.enm.nsconfig.user.UserRemoteENMServiceConfig
import com.r3.enm.nsconfig.user.signingservice.UserSigningServiceConfig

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

/**
 * Every relation cascades all operations, so saving or removing this entity does the same to its
 * children. The signing keys, tasks and HSM libraries all join on the signer_id column. Only
 * signingKeys is loaded eagerly; signers and hsmLibraries load lazily, so reading them needs an
 * open persistence context.
 */
@Entity
@Table(name = "signer_config")
data class SignerConfigEntity(
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE)
    val id: Long?,

    @OneToMany(cascade = [CascadeType.ALL], fetch = FetchType.EAGER)
    @JoinColumn(name = "signer_id")
    val signingKeys: List<SigningKeyConfigEntity>,

    @OneToOne(cascade = [CascadeType.ALL])
    @JoinColumn(name = "ssl_config_id")
    val ssl: SSLConfigEntity?,

    @Column(name = "timeout")
    val timeout: Long?,

    @OneToMany(cascade = [CascadeType.ALL], fetch = FetchType.LAZY)
    @JoinColumn(name = "signer_id")
    val signers: List<SignerTaskConfigEntity>,

    @OneToOne(cascade = [CascadeType.ALL])
    @JoinColumn(name = "admin_listener_id")
    val adminListener: SocketConfigEntity? = null,

    @OneToMany(cascade = [CascadeType.ALL], fetch = FetchType.LAZY)
    @JoinColumn(name = "signer_id")
    val hsmLibraries: List<SignerHsmLibraryConfigEntity>? = null,

    @OneToOne(cascade = [CascadeType.ALL])
    @JoinColumn(name = "global_cert_store_id")
    val globalCertificateStore: SignerLocalKeyStoreConfigEntity? = null,

    @Column(name = "zone_token")
    override val zoneToken: String,

    @Column(name = "last_modified")
    override var lastModified: Instant,
) : DeployableConfiguration, Serializable {

    companion object {
        /**
         * The timeout always comes from the first location of the first task, in the map's
         * iteration order, whether or not that location held the SSL config. For example, if task
         * A has a location with no ssl and timeout 5 and task B has one with ssl and timeout 10,
         * the result keeps B's ssl and timeout 5. If there are no tasks or locations, both stay
         * null.
         */
        fun fromUserConfig(userConfig: UserSigningServiceConfig): SignerConfigEntity {
            // Take the ssl config from the first task service location that has one.
            val sslServiceLocation = userConfig.signers.values.flatMap { it.serviceLocation }.firstOrNull { it.ssl != null }
            return SignerConfigEntity(
                adminListener = SocketConfigEntity.fromUserConfig(userConfig.adminListener),
                id = null,
                signingKeys = userConfig.signingKeys.map { SigningKeyConfigEntity.fromUserConfig(it.key, it.value) }.toMutableList(),
                ssl = sslServiceLocation?.ssl?.let { SSLConfigEntity.fromUserConfig(it) },
                timeout = userConfig.signers.values.firstOrNull()?.serviceLocation?.firstOrNull()?.timeout,
                signers = userConfig.signers.map { SignerTaskConfigEntity.fromUserConfig(it.key, it.value) }.toMutableList(),
                hsmLibraries = userConfig.hsmLibraries.map { SignerHsmLibraryConfigEntity.fromUserConfig(it) }.toMutableList(),
                globalCertificateStore = userConfig.globalCertificateStore?.let { SignerLocalKeyStoreConfigEntity.fromUserConfig(it) },
                zoneToken = "",
                lastModified = Instant.now(),
            )
        }
    }

    /**
     * Both location maps default to empty, which gives every task no remote locations.
     * authServiceConfig is copied with copy(), and shell is always set to null.
     */
    fun toUserSigningServiceConfig(authServiceConfig: UserRemoteAuthServiceConfig?,
                                   caServiceLocations: Map<String, UserRemoteENMServiceConfig> = emptyMap(),
                                   nonCaServiceLocations: Map<String, UserRemoteENMServiceConfig> = emptyMap(),
                                   ctx: LoggingContext): UserSigningServiceConfig {
        // fill in ssl config for tasks
        val userSSLConfig = ssl?.toUserSSLConfig()

        return UserSigningServiceConfig(
                shell = null,
                adminListener = adminListener?.toUserSocketConfig(),
                signingKeys = signingKeys.map { it.toUserSigningKeyConfig(ctx) }.toMap(),
                signers = signers.map {
                    // Give each task the service locations with this signer's ssl config
                    val localCASigLocation = caServiceLocations.mapValues { it.value.copy(ssl = userSSLConfig) }
                    // Replacing ssl with this entity's value means a null ssl also clears any ssl
                    // the incoming locations had.
                    val localMultiSigLocation = nonCaServiceLocations.mapValues { it.value.copy(ssl = userSSLConfig) }
                    // toMap keeps the last pair for a repeated task name, and signingKeys above
                    // follows the same rule.
                    it.toUserSigningTaskConfig(ctx, localCASigLocation, localMultiSigLocation)
                }.toMap(),
                hsmLibraries = hsmLibraries?.map { it.toUserHsmLibraryConfig(ctx) } ?: emptyList(),
                globalCertificateStore = globalCertificateStore?.toUserLocalKeyStoreConfig(ctx),
                authServiceConfig = authServiceConfig?.copy()
        )
    }

    /** copy without ids to persist a new config copying the contents */
    fun removeIds() = copy(
        adminListener = adminListener?.removeIds(),
        id = null,
        ssl = ssl?.removeIds(),
        signingKeys = signingKeys.map { it.removeIds() }.toMutableList(),
        signers = signers.map { it.removeIds() }.toMutableList()
    )

}
