/*
 * Persists a contract class name and its whitelisted attachment hashes as a JPA entity. The hashes
 * are kept as strings in a separate collection table, joined on whitelistcontract_id. The class
 * converts to and from UserWhitelistContractConfig, turning hashes into strings on the way in and
 * parsing them back on the way out.
 */
package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.nsconfig.user.UserWhitelistContractConfig

import java.io.Serializable

import javax.persistence.CollectionTable
import javax.persistence.Column
import javax.persistence.ElementCollection
import javax.persistence.Entity
import javax.persistence.FetchType
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.Table

import net.corda.core.crypto.SecureHash

/**
 * The attachment set is fetched eagerly, so it loads together with the entity.
 */
@Entity
@Table(name = "whitelist_contract_config")
data class WhitelistContractConfigEntity(
        @Id
        @GeneratedValue(strategy = GenerationType.SEQUENCE)
        val id: Long? = null,

        @Column(name = "class_name")
        val className: String,

        @ElementCollection(fetch = FetchType.EAGER)
        @CollectionTable(
                name = "whitelist_contract_attach_ids",
                joinColumns = [(JoinColumn(name = "whitelistcontract_id"))]
        )
        @Column(name = "attachment_ids")
        val attachmentIds: Set<String>) : Serializable {

    /**
     * A copy with a null id lets entities be compared by content alone.
     */
    fun stripIds() = this.copy(id = null)

    /**
     * Each stored string goes through SecureHash.parse, so a malformed value throws here. The list
     * follows the set's iteration order, not the original input order.
     */
    fun toUserWhitelistContractConfig(): UserWhitelistContractConfig { return UserWhitelistContractConfig(className, attachmentIds.map { SecureHash.parse(it) }.toList())}

    companion object {
        fun fromUserConfig(userConfig: UserWhitelistContractConfig): WhitelistContractConfigEntity {
            // Collecting into a set drops duplicate attachment hashes.
            return WhitelistContractConfigEntity(null, userConfig.className, userConfig.attachmentIds.map { it.toString() }.toSet())
        }
    }

}
