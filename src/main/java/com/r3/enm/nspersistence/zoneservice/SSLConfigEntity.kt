/*
 * Persists SSL settings in ssl_config as a validate flag plus links to one key store row and one
 * trust store row, and converts the whole group to and from UserSSLConfig. Each direction hands
 * the store parts to the KeyStoreEntity and TrustStoreEntity conversion methods, so the three
 * entities are built and unpacked together.
 */
package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.nsconfig.user.UserSSLConfig
import java.io.Serializable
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
@Table(name = "ssl_config")
data class SSLConfigEntity (
        @Id
        @GeneratedValue(strategy = GenerationType.SEQUENCE)
        val id: Long? = null,

        @OneToOne(cascade = [CascadeType.ALL])
        @JoinColumn(name = "key_store_id")
        val keyStore: KeyStoreEntity,

        @OneToOne(cascade = [CascadeType.ALL])
        @JoinColumn(name = "trust_store_id")
        val trustStore: TrustStoreEntity,

        @Column(name = "ssl_validate")
        val validate: Boolean?
) : Serializable {
    companion object {
        fun fromUserConfig(userConfig: UserSSLConfig?): SSLConfigEntity? {
            // A null user config yields null rather than an entity, so an absent SSL section
            // passes straight through.
            return userConfig?.let {
               SSLConfigEntity(
                        keyStore = KeyStoreEntity.fromUserConfig(it.keyStore),
                        trustStore = TrustStoreEntity.fromUserConfig(it.trustStore),
                        validate = it.validate
                )
            }
        }
    }

    fun toUserSSLConfig(): UserSSLConfig {
        return UserSSLConfig(
                    keyStore = keyStore.toUserSSLKeyStoreConfig(),
                    trustStore = trustStore.toUserSSLTrustStoreConfig(),
                    validate = validate
        )
    }

    /**
     * Also calls removeIds on both linked stores, so the nested entities are cleared by their own
     * rules along with this id.
     */
    fun removeIds(): SSLConfigEntity = copy(
            id = null,
            keyStore = keyStore.removeIds(),
            trustStore = trustStore.removeIds()
    )
}
