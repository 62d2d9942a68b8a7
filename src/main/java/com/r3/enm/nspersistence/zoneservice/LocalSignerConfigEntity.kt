/*
 * Persists a local signer's settings in local_signer, with its keystore held as a one-to-one
 * KeyStoreEntity joined on key_store_id. Every operation cascades, so saving or deleting a signer
 * does the same to its keystore row. fromUserConfig splits a user config into that keystore entity
 * plus interval, timeout and CRL URL, and toUserLocalSignerConfig joins them back.
 */
package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.nsconfig.user.UserLocalSignerConfig
import java.io.Serializable
import java.net.URL
import javax.persistence.CascadeType
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.OneToOne
import javax.persistence.Table

@Entity
@Table(name = "local_signer")
data class LocalSignerConfigEntity(
        @Id @GeneratedValue(strategy = GenerationType.SEQUENCE)
        val id: Long? = null,

        @OneToOne(cascade = [CascadeType.ALL])
        @JoinColumn(name = "key_store_id")
        val keyStore: KeyStoreEntity,

        @Column(name = "sign_interval")
        val signInterval: Long,

        @Column(name = "timeout")
        val timeout: Long?,

        @Column(name = "crl_distribution_url")
        val crlDistributionUrl: String?) : Serializable {


    fun toUserLocalSignerConfig(): UserLocalSignerConfig {
        // keyAlias!! throws if the keystore row has no alias, but rows built by fromUserConfig
        // always have one; the stored CRL string is parsed back into a URL.
        return UserLocalSignerConfig(keyStore.toUserLocalKeyStoreConfig(), keyStore.keyAlias!!, keyStore.keyPassword,
                signInterval, timeout, crlDistributionUrl?.let { URL(it) })
    }

    /**
     * Clears the ids of both the signer and its nested keystore, so the pair can be saved as fresh
     * rows.
     */
    fun removeIds() = copy(id=null, keyStore = keyStore.removeIds())

    companion object {
        // A null config gives a null entity, so an absent local signer maps to no row.
        fun fromUserConfig(userConfig: UserLocalSignerConfig?): LocalSignerConfigEntity? {
            return if (userConfig != null) {
                LocalSignerConfigEntity(
                        keyStore = KeyStoreEntity.fromUserConfig(userConfig.keyStore, userConfig.keyAlias, userConfig.keyPassword),
                        signInterval = userConfig.signInterval,
                        timeout = userConfig.timeout,
                        crlDistributionUrl = userConfig.crlDistributionUrl?.toString()
                )
            } else {
                null
            }
        }
    }
}
