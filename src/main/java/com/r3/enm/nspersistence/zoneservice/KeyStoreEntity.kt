/*
 * Stores a keystore's location, store password, optional validation flag, key password and alias
 * as a JPA row in key_store. It converts that row to and from two user config types: an SSL
 * keystore config and a local signing keystore config. Entities built from a config leave id null,
 * so the sequence assigns one when the row is persisted.
 */
package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.user.UserSSLKeyStoreConfig
import com.r3.enm.nsconfig.user.signingservice.UserLocalKeyStoreConfig
import java.io.Serializable
import java.nio.file.Paths
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Table

@Entity
@Table(name = "key_store")
data class KeyStoreEntity(
        @Id @GeneratedValue(strategy = GenerationType.SEQUENCE)
        val id: Long? = null,

        @Column(name = "location")
        val location: String,

        @Column(name = "pass")
        val password: String,

        @Column(name = "key_validate")
        val validate: Boolean?,

        @Column(name = "key_password")
        val keyPassword: String?,

        @Column(name = "key_alias")
        val keyAlias: String?) : Serializable {

    /**
     * Returns a copy with id null; LocalSignerConfigEntity.removeIds uses it to clear the id of
     * its nested keystore.
     */
    fun removeIds() = copy(id = null)
    fun toUserSSLKeyStoreConfig(): UserSSLKeyStoreConfig {
        // When no key password is stored, the store password is used for the key as well; the
        // "ssl" logging context is fixed here and is never persisted.
        return UserSSLKeyStoreConfig(location, password, validate, LoggingContext("ssl"), (keyPassword ?: password), keyAlias)
    }

    fun toUserLocalKeyStoreConfig(): UserLocalKeyStoreConfig {
        // Only location and password carry over here; LocalSignerConfigEntity passes the alias and
        // key password to the signer config separately.
        return UserLocalKeyStoreConfig(Paths.get(location), password)
    }

    companion object {
        fun fromUserConfig(userConfig: UserSSLKeyStoreConfig): KeyStoreEntity {
            return KeyStoreEntity(
                    location = userConfig.location,
                    password = userConfig.password,
                    validate = userConfig.validate,
                    keyPassword = userConfig.keyPassword,
                    keyAlias = userConfig.keyAlias
            )
        }

        /**
         * The local keystore config has no alias or key password, so the caller supplies them;
         * validate is stored as null.
         */
        fun fromUserConfig(userConfig: UserLocalKeyStoreConfig, keyAlias: String, keyPassword: String?): KeyStoreEntity {
            return KeyStoreEntity(
                    location = userConfig.file.toString(),
                    password = userConfig.password,
                    validate = null,
                    keyPassword = keyPassword,
                    keyAlias = keyAlias
            )
        }
    }
}
