/*
 * Stores a subzone's network parameters as a JPA graph and converts them to and from
 * UserNetworkParametersConfig. Notaries and package ownership live in child tables joined on
 * network_parameters_config_id, while the whitelist and the optional parameters update sit in
 * one-to-one rows. All of these are cascaded, so saving this entity saves its children.
 * fromUserConfig builds an unsaved graph and fills unset values with defaults.
 * toUserNetworkParametersConfig maps each child back, and removeIds clears every id so that the
 * copy saves as new rows.
 */
package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.nsconfig.user.UserNetworkParametersConfig
import com.r3.enm.nsconfig.user.UserWhitelistContractsConfig

import java.io.Serializable

import javax.persistence.CascadeType
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.FetchType
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.OneToMany
import javax.persistence.OneToOne
import javax.persistence.Table

/**
 * A subzone's network parameters. Unset user settings are stored with their defaults. Everything
 * loads eagerly, so the entity converts back after its session closes.
 */
@Entity
@Table(name = "network_parameters_config")
data class NetworkParametersConfigEntity(
        @Id
        @GeneratedValue(strategy = GenerationType.SEQUENCE)
        val id: Long?,

        @Column(name = "min_platform_version")
        val minimumPlatformVersion: Int,

        @OneToMany(cascade = [CascadeType.ALL], fetch = FetchType.EAGER)
        @JoinColumn(name = "network_parameters_config_id")
        val notaries: MutableSet<NotaryConfigEntity>,

        @Column(name = "max_message_size")
        val maxMessageSize: Int,

        @Column(name = "max_transaction_size")
        val maxTransactionSize: Int,

        @Column(name = "event_horizon_days")
        val eventHorizonDays: Int,

        @OneToOne(cascade = [CascadeType.ALL])
        @JoinColumn(name = "whitelist_contracts_config_id")
        val whitelistContracts: WhitelistContractsConfigEntity,

        @OneToMany(cascade = [CascadeType.ALL], fetch = FetchType.EAGER)
        @JoinColumn(name = "network_parameters_config_id")
        val packageOwnership: MutableSet<PackageOwnershipConfigEntity>,

        @OneToOne(cascade = [CascadeType.ALL])
        @JoinColumn(name = "parameters_update_config_id")
        val parametersUpdate: NetworkParametersUpdateConfigEntity? = null,

        @Column(name = "epoch")
        val epoch: Int = UserNetworkParametersConfig.epoch
) : Serializable {

    /**
     * Notaries and package ownership come back as lists made from sets, so their order follows set
     * iteration rather than the order they were first given in. Entries that the child entities
     * count as equal were already kept only once when the sets were built. The whitelist is never
     * null here, so it is always converted.
     */
    fun toUserNetworkParametersConfig(): UserNetworkParametersConfig = UserNetworkParametersConfig(
            minimumPlatformVersion = minimumPlatformVersion,
            notaries = notaries.map { it.toUserNotaryConfig() },
            maxMessageSize = maxMessageSize,
            maxTransactionSize = maxTransactionSize,
            eventHorizonDays = eventHorizonDays,
            whitelistContracts = whitelistContracts.toUserWhitelistContractsConfig(),
            packageOwnership = packageOwnership.map { it.toUserPackageOwnershipConfig() },
            parametersUpdate = parametersUpdate?.toUserNetworkParametersUpdateConfig(),
            epoch = epoch
    )

    /**
     * Clears this id and every nested id, so that saving the copy inserts new rows.
     */
    fun removeIds(): NetworkParametersConfigEntity = copy(
            id = null,
            notaries = notaries.map { it.removeIds() }.toMutableSet(),
            whitelistContracts = whitelistContracts.removeIds(),
            packageOwnership = packageOwnership.map { it.removeIds() }.toMutableSet(),
            parametersUpdate = parametersUpdate?.removeIds()
    )

    companion object {
        // Example: a user config with eventHorizonDays, whitelistContracts, packageOwnership and
        // epoch all null is stored with the default event horizon, with a whitelist built from an
        // empty UserWhitelistContractsConfig(), with no package ownership rows and with the
        // default epoch. A null parametersUpdate stays null, and every child is created with a
        // null id.
        fun fromUserConfig(userConfig: UserNetworkParametersConfig): NetworkParametersConfigEntity = NetworkParametersConfigEntity(
                id = null,
                minimumPlatformVersion = userConfig.minimumPlatformVersion,
                notaries = userConfig.notaries.map { NotaryConfigEntity.fromUserConfig(it) }.toMutableSet(),
                maxMessageSize = userConfig.maxMessageSize,
                maxTransactionSize = userConfig.maxTransactionSize,
                eventHorizonDays = userConfig.eventHorizonDays ?: UserNetworkParametersConfig.eventHorizonDays,
                whitelistContracts = WhitelistContractsConfigEntity.fromUserConfig(userConfig.whitelistContracts ?: UserWhitelistContractsConfig()),
                packageOwnership = userConfig.packageOwnership.orEmpty().map { PackageOwnershipConfigEntity.fromUserConfig(it) }.toMutableSet(),
                parametersUpdate = userConfig.parametersUpdate?.let { NetworkParametersUpdateConfigEntity.fromUserConfig(it) },
                epoch = userConfig.epoch ?: UserNetworkParametersConfig.epoch
        )
    }
}
