/*
 * Maps socket settings to a table, with an optional SSL config held one-to-one and cascaded on
 * every operation. It converts to and from two user config shapes: a plain socket config without
 * host or timeout, and a remote service config that carries both.
 */
package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.nsconfig.user.UserRemoteENMServiceConfig
import com.r3.enm.nsconfig.user.UserSocketConfig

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
@Table(name = "socket_config")
data class SocketConfigEntity(
        @Id @GeneratedValue(strategy = GenerationType.SEQUENCE) var id: Long? = null,
        @Column(name = "host_name") var host: String?,
        @Column(name = "port") var port: Int,
        @Column(name = "verbose_flag") var verbose: Boolean?,
        @Column(name = "reconnect") var reconnect: Boolean?,
        @OneToOne(cascade = [CascadeType.ALL]) @JoinColumn(name = "ssl_config_id") var ssl: SSLConfigEntity?,
        @Column(name = "timeout") var timeout: Long?
) : Serializable {

    fun toUserSocketConfig(): UserSocketConfig {
        // host and timeout are left out of this shape.
        return UserSocketConfig(port, verbose, reconnect, ssl?.toUserSSLConfig())
    }

    fun toUserRemoteENMServiceConfig(): UserRemoteENMServiceConfig {
        // A null stored host becomes an empty string.
        return UserRemoteENMServiceConfig(host ?: "", port, verbose, reconnect, ssl?.toUserSSLConfig(), timeout)
    }

    fun removeIds(): SocketConfigEntity {
        // The nested SSL entity also has its ids cleared, so the cascade saves it as a new row
        // together with the copy.
        return this.copy(id = null, ssl = this.ssl?.removeIds())
    }

    companion object {
        fun fromUserConfig(userConfig: UserSocketConfig?): SocketConfigEntity? {
            // A null input gives a null entity, so callers can pass optional configs straight
            // through.
            userConfig ?: return null

            // The host is stored as an empty string and the timeout as null.
            return SocketConfigEntity(null, "", userConfig.port, userConfig.verbose, userConfig.reconnect, SSLConfigEntity.fromUserConfig(userConfig.ssl), null)
        }

        fun fromUserConfig(userConfig: UserRemoteENMServiceConfig?): SocketConfigEntity? {
            userConfig ?: return null

            return SocketConfigEntity(null, userConfig.host, userConfig.port, userConfig.verbose, userConfig.reconnect, SSLConfigEntity.fromUserConfig(userConfig.ssl), userConfig.timeout)
        }

    }
}
