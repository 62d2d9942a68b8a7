/*
 * Stores the description and deadline of a planned parameters update as a separate JPA row. A
 * subzone's network parameters config links to this row one-to-one, and the class maps it to and
 * from UserNetworkParametersUpdateConfig.
 */
package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.nsconfig.user.UserNetworkParametersUpdateConfig

import java.io.Serializable
import java.time.Instant

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Table

@Entity
@Table(name = "network_parameters_update_config")
data class NetworkParametersUpdateConfigEntity(
        @Id
        @GeneratedValue(strategy = GenerationType.SEQUENCE)
        val id: Long?,

        @Column(name = "description")
        val description: String,

        @Column(name = "update_deadline")
        val updateDeadline: Instant
) : Serializable {

    fun toUserNetworkParametersUpdateConfig(): UserNetworkParametersUpdateConfig =
            UserNetworkParametersUpdateConfig(description, updateDeadline)

    /**
     * Returns a copy whose id is null, so saving it inserts a new row; the description and
     * deadline stay as they are.
     */
    fun removeIds(): NetworkParametersUpdateConfigEntity = copy(id = null)

    companion object {
        fun fromUserConfig(userConfig: UserNetworkParametersUpdateConfig): NetworkParametersUpdateConfigEntity =
                NetworkParametersUpdateConfigEntity(null, userConfig.description, userConfig.updateDeadline)
    }
}
