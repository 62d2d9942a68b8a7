/*
 * Stores an SSL trust store's location, password and validate flag as a JPA entity, and converts
 * it to and from UserSSLTrustStoreConfig.
 */
package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.nsconfig.user.UserSSLTrustStoreConfig

import java.io.Serializable

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Table

@Entity
@Table(name = "trust_store")
data class TrustStoreEntity(
        @Id
        @GeneratedValue(strategy = GenerationType.SEQUENCE)
        val id: Long? = null,

        @Column(name = "location")
        val location: String,

        @Column(name = "trustpass")
        val password: String,

        @Column(name = "trust_validate")
        val validate: Boolean?) : Serializable {

    companion object {
        /**
         * Builds an unsaved entity with a null id, so the sequence assigns one on persist.
         */
        fun fromUserConfig(userConfig: UserSSLTrustStoreConfig): TrustStoreEntity {
            return TrustStoreEntity(null, userConfig.location, userConfig.password, userConfig.validate)
        }
    }

    /**
     * Drops the id and passes the other three fields across unchanged, including a null validate.
     */
    fun toUserSSLTrustStoreConfig(): UserSSLTrustStoreConfig {
        return UserSSLTrustStoreConfig(location, password, validate)
    }

    /**
     * Returns a copy with a null id, so two entities with the same content compare equal under
     * data class equality.
     */
    fun removeIds() = this.copy(id = null)
}
