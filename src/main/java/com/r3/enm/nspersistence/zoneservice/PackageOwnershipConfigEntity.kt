/*
 * Persists a package ownership setting (package name, public key file path and algorithm name) in
 * package_ownership_config and converts it to and from UserPackageOwnershipConfig. The key path is
 * stored in its string form and parsed back with Paths.get when read, and ids come from a database
 * sequence.
 */
package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.nsconfig.user.UserPackageOwnershipConfig
import java.io.Serializable
import java.nio.file.Paths
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Table

@Entity
@Table(name = "package_ownership_config")
data class PackageOwnershipConfigEntity(
        @Id
        @GeneratedValue(strategy = GenerationType.SEQUENCE)
        val id: Long? = null,

        @Column(name = "package_name")
        val packageName: String,
        @Column(name = "public_key_path")
        val publicKeyPath: String,
        @Column(name = "algorithm")
        val algorithm: String
) : Serializable {
    companion object {
        /**
         * The id stays null here, so the database assigns one on first persist.
         */
        fun fromUserConfig(userConfig: UserPackageOwnershipConfig): PackageOwnershipConfigEntity {
            return PackageOwnershipConfigEntity(
                    packageName = userConfig.packageName,
                    publicKeyPath = userConfig.publicKeyPath.toString(),
                    algorithm = userConfig.algorithm
            )
        }
    }

    fun toUserPackageOwnershipConfig(): UserPackageOwnershipConfig {
        return UserPackageOwnershipConfig(
                packageName = packageName,
                publicKeyPath = Paths.get(publicKeyPath),
                algorithm = algorithm
        )
    }

    /**
     * Dropping the id lets the copy compare equal, under data class equality, to an unsaved entity
     * built from the same user config.
     */
    fun removeIds(): PackageOwnershipConfigEntity = copy(id = null)
}
