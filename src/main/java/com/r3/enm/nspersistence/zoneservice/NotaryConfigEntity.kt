/*
 * Stores a notary's settings as a row of notary_config and converts them to and from
 * UserNotaryConfig, keeping the node info file path as a nullable string column. Ids come from a
 * database sequence, so entities built from user config start without one.
 */
package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.nsconfig.user.UserNotaryConfig
import java.io.Serializable
import java.nio.file.Paths
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Table

@Entity
@Table(name = "notary_config")
data class NotaryConfigEntity(
        @Id
        @GeneratedValue(strategy = GenerationType.SEQUENCE)
        val id: Long? = null,

        @Column(name = "nodeinfo_path", nullable = true)
        val notaryNodeInfoFile: String?,

        @Column(name = "notary_x500_name", nullable = true)
        val notaryX500Name: String?,

        @Column(name = "validating", nullable = false)
        val validating: Boolean
) : Serializable {
    companion object {
        /**
         * The id is left at its default null, so a sequence value is assigned when the entity is
         * first persisted.
         */
        fun fromUserConfig(userConfig: UserNotaryConfig): NotaryConfigEntity {
            return NotaryConfigEntity(
                    notaryNodeInfoFile = userConfig.notaryNodeInfoFile?.toString(),
                    notaryX500Name = userConfig.notaryX500Name,
                    validating = userConfig.validating
            )
        }
    }

    fun toUserNotaryConfig(): UserNotaryConfig {
        return UserNotaryConfig(
                notaryNodeInfoFile = notaryNodeInfoFile?.let { Paths.get(it) },
                notaryX500Name = notaryX500Name,
                validating = validating
        )
    }

    /**
     * Data class equality includes id, so this copy equals an entity freshly built by
     * fromUserConfig from the same settings.
     */
    fun removeIds(): NotaryConfigEntity = copy(id = null)
}
