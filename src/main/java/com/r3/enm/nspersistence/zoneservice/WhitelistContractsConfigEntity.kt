/*
 * Maps a whitelist-contracts configuration to relational tables with JPA and converts it to and
 * from the user-facing UserWhitelistContractsConfig. Jar paths and exclusions are stored as string
 * element collections, and contracts as child entities that are saved and deleted along with this
 * row. fromUserConfig builds an entity without an id, and toUserWhitelistContractsConfig reverses
 * the mapping. removeIds prepares a copy that can be persisted as a new row.
 */
package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.nsconfig.user.UserWhitelistContractsConfig

import java.io.Serializable
import java.nio.file.Paths

import javax.persistence.CascadeType
import javax.persistence.CollectionTable
import javax.persistence.Column
import javax.persistence.ElementCollection
import javax.persistence.Entity
import javax.persistence.FetchType
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.OneToMany
import javax.persistence.Table

/**
 * All three collections load eagerly, so a fetched entity can be converted without an open
 * session; being sets, they hold no duplicates.
 */
@Entity
@Table(name = "whitelist_contracts_config")
data class WhitelistContractsConfigEntity(
        @Id
        @GeneratedValue(strategy = GenerationType.SEQUENCE)
        val id: Long? = null,

        @ElementCollection(fetch = FetchType.EAGER)
        @CollectionTable(name = "whitelist_contracts_cordapps", joinColumns = arrayOf(JoinColumn(name = "whitelistcontracts_id")))
        @Column(name = "cordapp_jars")
        val cordappJars: MutableSet<String> = mutableSetOf<String>(),

        @OneToMany(fetch = FetchType.EAGER, cascade = [CascadeType.ALL])
        @JoinColumn(name = "whitelist_contracts_config_id")
        val contracts: MutableSet<WhitelistContractConfigEntity>,

        @ElementCollection(fetch = FetchType.EAGER)
        @CollectionTable(name = "whitelist_contracts_exclude", joinColumns = arrayOf(JoinColumn(name = "whitelistcontracts_id")))
        @Column(name = "exclude")
        val exclude: MutableSet<String>) : Serializable {

    /**
     * Each stored jar string is turned back into a Path with Paths.get; the list order follows the
     * set's iteration order.
     */
    fun toUserWhitelistContractsConfig(): UserWhitelistContractsConfig {
        return UserWhitelistContractsConfig(
                cordappsJars = this.cordappJars.map { Paths.get(it) }.toList(),
                contracts = this.contracts.map { it.toUserWhitelistContractConfig() }.toList(),
                exclude = this.exclude.toList()
        )
    }

    /**
     * When copying config entity we need to cleanse DB specific attributes. This allows to copy the entity.
     */
    fun removeIds(): WhitelistContractsConfigEntity {
        // A null id makes the sequence assign a new key on save. The shallow data-class copy
        // shares the cordappJars and exclude set instances with the original.
        return this.copy(id = null, contracts = this.contracts.map { it.stripIds() }.toMutableSet())
    }

    companion object {
        /**
         * Lists become sets here, so duplicate entries collapse, for example two equal exclude
         * strings become one.
         */
        fun fromUserConfig(userConfig: UserWhitelistContractsConfig): WhitelistContractsConfigEntity {
            return WhitelistContractsConfigEntity(
                    cordappJars = userConfig.cordappsJars.map { it.toString() }.toMutableSet(),
                    contracts = userConfig.contracts.map { WhitelistContractConfigEntity.fromUserConfig(it) }.toMutableSet(),
                    exclude = userConfig.exclude.toMutableSet()
            )
        }
    }
}
