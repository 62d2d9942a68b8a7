/*
 * Stores and reads the configuration of one network zone, its subzones and their services through
 * CordaPersistence, and decides which service configuration needs to be deployed next. Each public
 * method logs, opens a database transaction and passes it to a private overload, so several steps
 * can share one session, for example creating configuration metadata and saving a config. Every
 * deployable configuration is tied to a zone token stored in ConfigurationMetadata.
 * getConfigToBeDeployed resolves a token, compares the config's modification time with
 * ConfigurationDeployment rows, and returns either null or a deployment id together with the
 * config text. Rows are created here as NOT_DEPLOYED, and later status changes arrive through
 * updateConfigurationDeploymentStatus.
 */
package com.r3.enm.nspersistence.impl

import com.r3.cordacrossports.CordaPersistence
import com.r3.cordacrossports.DatabaseTransaction
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.ConfigurationStatus
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.RuntimeConfig
import com.r3.enm.nsconfig.user.ConfigFileServiceType
import com.r3.enm.nsconfig.user.UserRemoteAuthServiceConfig
import com.r3.enm.nsconfig.user.UserRemoteENMServiceConfig
import com.r3.enm.nsconfig.user.UserSSLConfig
import com.r3.enm.nsconfig.user.signingservice.UserSigningServiceConfig
import com.r3.enm.nspersistence.ZoneStorage
import com.r3.enm.nspersistence.zoneservice.ConfigurationDeployment
import com.r3.enm.nspersistence.zoneservice.ConfigurationMetadata
import com.r3.enm.nspersistence.zoneservice.ConfigurationService
import com.r3.enm.nspersistence.zoneservice.DeployableConfiguration
import com.r3.enm.nspersistence.zoneservice.IdentityManagerConfigEntity
import com.r3.enm.nspersistence.zoneservice.NetworkMapConfigEntity
import com.r3.enm.nspersistence.zoneservice.NetworkParametersConfigEntity
import com.r3.enm.nspersistence.zoneservice.SignerConfigEntity
import com.r3.enm.nspersistence.zoneservice.SubzoneEntity
import com.r3.enm.nspersistence.zoneservice.VersionedConfiguration
import com.r3.enm.nspersistence.zoneservice.ZoneEntity

import java.net.InetSocketAddress
import java.nio.charset.Charset
import java.time.Instant
import java.util.Optional
import java.util.UUID

import net.corda.core.crypto.sha256
import net.corda.core.utilities.toHexString

/**
 * Implementation of [ZoneStorage] backed by [CordaPersistence].
 *
 * @see [CordaPersistence]
 */
class PersistentZoneStorage(private val database: CordaPersistence,
                            private val authServiceConfig: UserRemoteAuthServiceConfig,
                            override val ctx: LoggingContext) : ZoneStorage, ENMLoggable {

    /**
     * ZONE_ID is the primary key of the single zone row that every zone-level read and write looks
     * up. defaultZone is one shared instance used whenever that row does not exist yet. Any path
     * that changes it must work on a copy, as saveSignerConfig does.
     */
    companion object {
        private const val ZONE_TOKEN_LENGTH = 128
        const val DEFAULT_RECONNECT = true
        const val DEFAULT_VERBOSE = false

        private const val ZONE_ID = 0L
        /**
         * Zone tokens are random UUID strings, so each metadata row gets a fresh, unguessable key.
         */
        private fun generateZoneToken() = UUID.randomUUID().toString()
        internal val defaultZone = ZoneEntity(ZONE_ID)
    }

    /**
     * Write operations log to the audit logger and read operations to the ops logger.
     */
    override fun saveIdentityManagerAddress(identityManagerAddress: InetSocketAddress) {
        auditLogger.info {"""Setting Identity Manager address. 
                |New identity manager address is ${identityManagerAddress.prettyPrint()}""".trimMargin()}
        // The public method only supplies the transaction; the private overload below does the
        // work, so the same step can also run inside a larger transaction.
        database.transaction {
            saveIdentityManagerAddress(this, identityManagerAddress)
        }
    }

    override fun getIdentityManagerAddress(): InetSocketAddress? {
        opsLogger.debug { "Fetching Identity Manager address." }
        return database.transaction {
            getIdentityManagerAddress(this)
        }
    }

    /**
     * Opens its own transaction. Callers that already hold a transaction use the private overload
     * instead, so the metadata is saved in their session.
     */
    fun createConfigurationMetadata(serviceType: ConfigurationService, subZoneId: Long? = null): ConfigurationMetadata =
            database.transaction {
                createConfigurationMetadata(this, serviceType, subZoneId)
            }

    /**
     * Enforces the pairing between service type and subzone: NETWORK_MAP metadata must name a
     * subzone, while identity manager, signer and signable material retriever metadata must not. A
     * wrong pairing fails through require with IllegalArgumentException before anything is saved.
     */
    private fun createConfigurationMetadata(transaction: DatabaseTransaction, serviceType: ConfigurationService, subZoneId: Long? = null): ConfigurationMetadata {
        when (serviceType) {
            ConfigurationService.NETWORK_MAP -> require(subZoneId != null)
            ConfigurationService.IDENTITY_MANAGER -> require(subZoneId == null)
            ConfigurationService.SIGNER, ConfigurationService.SIGNABLE_MATERIAL_RETRIEVER -> require(subZoneId == null)
        }
        val id = generateZoneToken()
        val configurationMetadata = ConfigurationMetadata(id, serviceType, subZoneId)
        transaction.session.save(configurationMetadata)
        // Reads the row back by its token within the same session and returns that instance. The
        // !! relies on the save making the row visible to find in this session.
        val savedMetadata = transaction.session.find(ConfigurationMetadata::class.java, id)
        return savedMetadata!!
    }

    fun getConfigurationMetadata(zoneToken: String): ConfigurationMetadata? {
        return database.transaction {
            session.find(ConfigurationMetadata::class.java, zoneToken)
        }
    }

    /**
     * Keeps the existing zone token when an identity manager config is already present, so earlier
     * deployment rows stay attached to the same token. Only the first save creates new metadata.
     * lastModified is stamped on every save, and getConfigToDeploy compares it with deployment
     * times.
     */
    override fun saveIdentityManagerConfig(identityManagerConfig: IdentityManagerConfigEntity): IdentityManagerConfigEntity {
        auditLogger.info { "Setting Identity Manager configuration." }
        return database.transaction {
            val zone = session.find(ZoneEntity::class.java, ZONE_ID) ?: defaultZone

            val existingConfig = zone.identityManagerConfig
            val newConfig = if (existingConfig != null) {
                identityManagerConfig.removeIds().copy(zoneToken = existingConfig.zoneToken, lastModified = Instant.now())
            } else {
                val metadata = createConfigurationMetadata(this, ConfigurationService.IDENTITY_MANAGER)
                identityManagerConfig.removeIds().copy(zoneToken = metadata.zoneToken, lastModified = Instant.now())
            }
            // copy() builds a new zone object, so the shared defaultZone is never changed when no
            // zone row exists yet.
            val newZone = zone.copy(identityManagerConfig = newConfig)
            session.merge(newZone)
            // The value returned is the copy built here, not the instance that session.merge
            // returns.
            newConfig
        }
    }

    override fun getIdentityManagerConfig(): IdentityManagerConfigEntity? {
        opsLogger.debug { "Fetching Identity Manager configuration." }
        return database.transaction {
            getIdentityManagerConfig(this)
        }
    }

    /**
     * Iterating the additionalProperties collection has no use for the values. It only touches the
     * collection while the session is open, before the config leaves the transaction.
     */
    private fun getIdentityManagerConfig(transaction: DatabaseTransaction): IdentityManagerConfigEntity? {
        // Fetch the config and make sure to join all database entries etc.
        val config = transaction.session.find(ZoneEntity::class.java, ZONE_ID)?.identityManagerConfig
        config?.database?.additionalProperties?.iterator()
        return config
    }

    override fun saveSignerAddress(signerAddress: InetSocketAddress) {
        auditLogger.info {"""Setting signer address. 
                |New signer address is ${signerAddress.prettyPrint()}""".trimMargin()}
        database.transaction {
            saveSignerAddress(this, signerAddress)
        }
    }

    override fun getSignerAddress(): InetSocketAddress? {
        opsLogger.debug { "Getting signer address." }
        return database.transaction {
            getSignerAddress(this)
        }
    }


    /**
     * Unlike the identity manager path, the existing signer config's id is kept along with its
     * zone token, so the merge updates that config rather than attaching a config without an id.
     */
    override fun saveSignerConfig(signerConfig: SignerConfigEntity): SignerConfigEntity {
        auditLogger.info { "Setting signer configuration. " }
        return database.transaction {
            // A copy of defaultZone, since the signer config is set on the zone object itself.
            val zone = session.find(ZoneEntity::class.java, ZONE_ID) ?: defaultZone.copy()
            val existingConfig = zone.signerConfig
            val newConfig = if (existingConfig != null) {
                signerConfig.copy(id = existingConfig.id,
                        zoneToken = existingConfig.zoneToken, lastModified = Instant.now())
            } else {
                // This goes through the public overload, which calls database.transaction again
                // instead of using the surrounding transaction.
                val metadata = createConfigurationMetadata(ConfigurationService.SIGNER)
                signerConfig.copy(zoneToken = metadata.zoneToken, lastModified = Instant.now())
            }
            // This assignment mutates the zone object. That is why the fallback above is a copy of
            // defaultZone and not the shared instance.
            zone.signerConfig = newConfig
            session.merge(zone)
            zone
        }.signerConfig!!
    }

    override fun getSignerConfig(): SignerConfigEntity? {
        opsLogger.debug { "Getting signer configuration." }
        return database.transaction {
            getSignerConfig(this)
        }
    }

    /**
     * Touches each of the three signer collections in the open session so the returned config
     * carries them.
     */
    private fun getSignerConfig(transaction: DatabaseTransaction): SignerConfigEntity? {
        // Fetch the config and make sure to join all database entries etc.
        val config = transaction.session.find(ZoneEntity::class.java, ZONE_ID)?.signerConfig
        config?.hsmLibraries?.iterator()
        config?.signers?.iterator()
        config?.signingKeys?.iterator()
        return config
    }

    override fun saveCaSmrAddress(smrCaAddress: InetSocketAddress?) {
        auditLogger.info { "Setting CA SMR endpoint." }
        database.transaction {
            saveCaSmrAddress(this, smrCaAddress)
        }
    }

    override fun saveNonCaSmrAddress(smrNonCaAddress: InetSocketAddress?) {
        auditLogger.info { "Setting NON-CA SMR endpoint." }
        database.transaction {
            saveNonCaSmrAddress(this, smrNonCaAddress)
        }
    }

    override fun getCaSmrAddress(): InetSocketAddress? {
        opsLogger.debug { "Getting CA SMR endpoint." }
        return database.transaction {
            getCaSmrAddress(this)
        }
    }

    override fun getNonCaSmrAddress(): InetSocketAddress? {
        opsLogger.debug { "Getting NON-CA SMR endpoint." }
        return database.transaction {
            getNonCaSmrAddress(this)
        }
    }

    /**
     * Returns the generated subzone id. The network parameters go in with the first save, but the
     * network map config is attached only afterwards.
     */
    override fun createSubzone(networkMapAddress: InetSocketAddress, networkMapConfig: NetworkMapConfigEntity?,
                               networkParameters: NetworkParametersConfigEntity?, labelText: String,
                               labelColor: String): Long {
        opsLogger.info { "Creating subzone." }
        return database.transaction {
            // The subzone is saved first with no network map config, because NETWORK_MAP metadata
            // needs a subzone id. That id exists only once this save has generated it.
            val subzoneId = session.save(SubzoneEntity(id = 0L, networkMapHost = networkMapAddress.hostName,
                    networkMapAdminPort = networkMapAddress.port, lastModified = Instant.now(), networkMapConfig = null,
                    networkParameters = networkParameters?.removeIds(), label = labelText, labelColor = labelColor)) as Long
            // When no network map config is given, no metadata or zone token is created.
            // saveSubzoneNetworkMapConfig creates them later on first save.
            if (networkMapConfig != null) {
                val subzone = session.find(SubzoneEntity::class.java, subzoneId)
                val metadata = createConfigurationMetadata(this, ConfigurationService.NETWORK_MAP, subzoneId)
                subzone.networkMapConfig = networkMapConfig.removeIds().copy(zoneToken = metadata.zoneToken,
                        lastModified = Instant.now())
                session.merge(subzone)
            }
            subzoneId
        }
    }

    /**
     * An unknown token throws IllegalArgumentException. A known token yields null when its service
     * has no config or when nothing new needs deploying.
     */
    override fun getConfigToBeDeployed(zoneToken: String): VersionedConfiguration? {
        opsLogger.debug { "Getting configuration to be deployed." }
        return database.transaction {
            val metadata = session.find(ConfigurationMetadata::class.java, zoneToken)
                    ?: throw IllegalArgumentException("Invalid zone token")
            getConfigToBeDeployed(this, metadata)?.let { config -> getConfigToDeploy(this, metadata, config) }
        }
    }

    /**
     * Dispatches on the service type stored with the token. SIGNABLE_MATERIAL_RETRIEVER tokens
     * fall into the else branch and throw IllegalStateException.
     */
    private fun getConfigToBeDeployed(transaction: DatabaseTransaction, configurationMetadata: ConfigurationMetadata): DeployableConfiguration? =
        when (configurationMetadata.serviceType) {
            ConfigurationService.IDENTITY_MANAGER -> getIdentityManagerConfig(transaction)
            ConfigurationService.NETWORK_MAP -> {
                val subZoneId = configurationMetadata.subZoneId
                        ?: throw IllegalStateException("Subzone ID in configuration reference must not be null")
                // This uses the public overload, which opens a transaction of its own.
                getSubzoneNetworkMapConfig(subZoneId)
            }
            ConfigurationService.SIGNER -> getSignerConfig(transaction)
            else -> throw IllegalStateException("Unsupported service type ${configurationMetadata.serviceType}")
        }

    /**
     * Returns the newest lastModified across all rows of the given entity class. The Optional is
     * empty when the query returns no value, for example when the table has no rows.
     */
    private fun getLatestModification(transaction: DatabaseTransaction, entity: Class<*>): Optional<Instant> {
        return transaction.session.createQuery("select max(d.lastModified) from ${entity.name} d", Instant::class.java).uniqueResultOptional()
    }

    /**
     * Returns a present date only when the signer has a DEPLOYED deployment and every tracked
     * modification is strictly older than the newest such deployment. A present value tells the
     * caller that nothing needs redeploying.
     */
    private fun lastModificationDateRelatedToSigner(transaction: DatabaseTransaction, zoneToken: String): Optional<Instant> {
        // Check whether any configuration has been deployed for the signer.
        val signerLastDeploy = transaction.session.createQuery(
                "select max (d.deployed) from ${ConfigurationDeployment::class.java.name} d " +
                        "where d.zone_token=:zone_token and d.status=:status_deployed ", Instant::class.java)
                .setParameter("zone_token", zoneToken)
                .setParameter("status_deployed", ConfigurationStatus.DEPLOYED).uniqueResultOptional()
        // A signer that has never been deployed gets an empty result, so the caller always
        // produces a deployment for it.
        if(!signerLastDeploy.isPresent) {
            return Optional.empty()
        }

        // The list holds nullable entries because zone and subzone modification times may be null.
        // They are dropped just before the max is taken.
        val modificationDates = mutableListOf<Instant?>()

        // Collect modification dates of the zone, subzones and all service configurations
        val zoneJoinFetched = transaction.session.find(ZoneEntity::class.java, ZONE_ID)
        // The zone's lastModified can enter the list twice, here and again below. That does not
        // change the maximum.
        zoneJoinFetched?.lastModified?.let { modificationDates.add(it) }
        getLatestModification(transaction, NetworkMapConfigEntity::class.java).ifPresent { modificationDates.add(it) }
        getLatestModification(transaction, IdentityManagerConfigEntity::class.java).ifPresent { modificationDates.add(it) }
        getLatestModification(transaction, SignerConfigEntity::class.java).ifPresent { modificationDates.add(it) }

        // Falls back to defaultZone only for reading its lastModified. Nothing is written to it
        // here.
        val zone = transaction.session.find(ZoneEntity::class.java, ZONE_ID) ?: defaultZone
        val subzones = getAllSubzones(transaction)
        modificationDates.add(zone.lastModified)
        subzones.forEach { it.lastModified?.let { date -> modificationDates.add(date) } }

        // With no dates collected, this is null, and the result is then empty.
        val lastModificationDate = modificationDates.filterNotNull().max()
        // Example: the last signer deployment is at 10:00. If the newest change anywhere is 09:30,
        // 09:30 is returned and nothing is redeployed. If the newest change is 10:05, or exactly
        // 10:00, the result is empty and a deployment is prepared.
        val latestDeployment = if (lastModificationDate != null && lastModificationDate < signerLastDeploy.get()) {
            lastModificationDate
        } else null
        return Optional.ofNullable(latestDeployment)
    }

    // Returns null if the configuration has already been deployed (or its deployment failed)
    // since its last modification, otherwise the configuration text with its deployment id.
    private fun getConfigToDeploy(transaction: DatabaseTransaction, configurationMetadata: ConfigurationMetadata, config: DeployableConfiguration): VersionedConfiguration? {
        // The signer depends on the other services' settings, so it uses the cross-entity check.
        // Other services count as done once any deployment for their token, successful or failed,
        // is dated at or after the config's lastModified.
        val latestDeployedConfig = if (config is SignerConfigEntity) {
            // For the signer, modifications of all related configurations are checked against its last deployment
            lastModificationDateRelatedToSigner(transaction, configurationMetadata.zoneToken)
        } else {
            // Example: config lastModified 12:00, with a DEPLOYMENT_FAILURE row deployed at 12:05.
            // The row matches, so the config is not offered again until it is modified once more.
            transaction.session.createQuery(
                    "from ${ConfigurationDeployment::class.java.name} d " +
                            "where d.zone_token=:zone_token and (d.status=:status_deployed or d.status=:status_failed)" +
                            " and d.deployed>=:deployment_cutoff")
                    .setParameter("zone_token", configurationMetadata.zoneToken)
                    .setParameter("status_deployed", ConfigurationStatus.DEPLOYED)
                    .setParameter("status_failed", ConfigurationStatus.DEPLOYMENT_FAILURE)
                    .setParameter("deployment_cutoff", config.lastModified)
                    .resultStream.findFirst()
        }

        // Already deployed or failed since the last change, so there is nothing new to hand out.
        if (latestDeployedConfig.isPresent) {
            return null
        }

        // Look up pending (not yet deployed) deployments for this zone token
        val latestDeployment = transaction.session.createQuery(
                "from ${ConfigurationDeployment::class.java.name} d " +
                        "where d.zone_token=:zone_token and d.status=:status_not_deployed",
                ConfigurationDeployment::class.java
        )
                .setParameter("zone_token", configurationMetadata.zoneToken)
                .setParameter("status_not_deployed", ConfigurationStatus.NOT_DEPLOYED)
                .resultList.map {
                    val deployment = it as ConfigurationDeployment
                    // Example: a pending row created at 11:00 for a config modified at 11:30
                    // becomes EXPIRED. A row created at 11:45 is kept and its id is reused.
                    if (deployment.created < config.lastModified) {
                        // Deployments created before the last modification are expired
                        deployment.status = ConfigurationStatus.EXPIRED
                        transaction.session.update(deployment)
                        null
                    } else {
                        deployment
                    }
                }.filterNotNull().firstOrNull()

        // Convert to user configs
        val userSideConfig = config.toUserConfig(transaction, configurationMetadata).toText().toString()

        // Store a new deployment if no pending one exists
        val deploymentId = if (latestDeployment == null) {
            // The stored hash is the SHA-256 of the UTF-8 bytes of the config text, written as
            // hex.
            val configHash = userSideConfig.toByteArray(Charset.forName("UTF-8")).sha256()
            val deployment = ConfigurationDeployment(null, configurationMetadata.zoneToken,
                    ConfigurationStatus.NOT_DEPLOYED, configHash.bytes.toHexString(), Instant.now())
            transaction.session.save(deployment) as Long
        } else {
            // Rows loaded from the database carry their generated id, so the !! expects that id to
            // be set.
            latestDeployment.id!!
        }

        return VersionedConfiguration(deploymentId, userSideConfig)
    }

    /**
     * Converts each entity to its user-facing config. Only the signer needs the transaction,
     * because it also looks up the service locations of the other services.
     */
    private fun DeployableConfiguration.toUserConfig(transaction: DatabaseTransaction, configurationMetadata: ConfigurationMetadata): RuntimeConfigInstantiable<RuntimeConfig> = when (this) {
        is IdentityManagerConfigEntity -> this.toUserIMConfig(authServiceConfig)
        is NetworkMapConfigEntity -> this.toUserNetworkmapConfig(authServiceConfig, configurationMetadata.subZoneId)
        is SignerConfigEntity -> toUserSigningServiceConfig(transaction, this, authServiceConfig)
        else -> throw IllegalStateException("Unknown configuration type ${this::class.java.name}")
    }


    /**
     * Opens its own transaction because the signer conversion reads the zone and all subzones.
     */
    override fun toUserSigningServiceConfig(signerConfig: SignerConfigEntity, authServiceConfig: UserRemoteAuthServiceConfig?): UserSigningServiceConfig {
        opsLogger.debug { "Converting signing service config to user, type." }
        return database.transaction { toUserSigningServiceConfig(this, signerConfig, authServiceConfig) }
    }

    /**
     * The signer's SSL settings are converted once and shared by both location maps, so every
     * listed service is reached with the same SSL config.
     */
    private fun toUserSigningServiceConfig(transaction: DatabaseTransaction, signerConfig: SignerConfigEntity, authServiceConfig: UserRemoteAuthServiceConfig?): UserSigningServiceConfig {
        val userSsl = signerConfig.ssl?.toUserSSLConfig()
        return signerConfig.toUserSigningServiceConfig(authServiceConfig,
                getSignerCaServiceLocations(transaction, userSsl),
                getSignerNonCaServiceLocations(transaction, userSsl), ctx)
    }

    /**
     * One entry per subzone that has both a network map config and an ENM listener. The key joins
     * the network map alias, a hyphen and the subzone id, so subzone 3 gets the alias followed by
     * "-3". The host comes from the subzone row and the port from the listener.
     */
    private fun getSignerNonCaServiceLocations(transaction: DatabaseTransaction, ssl: UserSSLConfig?,
                                               timeout: Long? = null, verbose: Boolean = DEFAULT_VERBOSE,
                                               reconnect: Boolean = DEFAULT_RECONNECT): Map<String, UserRemoteENMServiceConfig> {
        val allZones = getAllSubzones(transaction)
        return allZones.mapNotNull {
            val host = it.networkMapHost
            val netmapConfig = it.networkMapConfig
            val portConfig = netmapConfig?.enmListener
            // Subzones without a network map config or listener are left out rather than failing.
            if (netmapConfig != null && portConfig != null) {
                Pair("${ConfigFileServiceType.NETWORK_MAP.defaultAlias}-${it.id}",
                        UserRemoteENMServiceConfig(host, portConfig.port, verbose, reconnect, ssl, timeout))
            } else {
                null
            }
        }.toMap()
    }

    /**
     * One entry per identity manager workflow that has an ENM listener, keyed by the workflow
     * type's alias, all on the identity manager host. If two workflows share an alias, toMap keeps
     * the later one.
     */
    private fun getSignerCaServiceLocations(transaction: DatabaseTransaction, ssl: UserSSLConfig?,
                                            timeout: Long? = null, verbose: Boolean = DEFAULT_VERBOSE,
                                            reconnect: Boolean = DEFAULT_RECONNECT): Map<String, UserRemoteENMServiceConfig> {
        val zone = transaction.session.find(ZoneEntity::class.java, ZONE_ID) ?: defaultZone
        val imHost = zone.identityManagerHost
        val imConfig = zone.identityManagerConfig
        val imWorkflows = imConfig?.workflows
        // Without an identity manager host or workflows, the map is empty, and the signer is given
        // no CA locations.
        return if (imHost != null && imWorkflows != null) {
            imWorkflows.mapNotNull {
                val portConfig = it.enmListener
                if (portConfig != null) {
                    Pair(it.type.defaultAlias, UserRemoteENMServiceConfig(imHost, portConfig.port, verbose, reconnect, ssl, timeout))
                } else {
                    null
                }
            }
        } else {
            listOf()
        }.toMap()
    }


    /**
     * The private overload takes the zone token before the deployment id, the reverse of this
     * method's order.
     */
    override fun updateConfigurationDeploymentStatus(configId: Long, zoneToken: String, status: ConfigurationStatus) {
        opsLogger.info { "Updating configuration deployment status for deployment id $configId" }
        database.transaction {
            updateConfigurationDeploymentStatus(this, zoneToken, configId, status)
        }
    }

    override fun getLatestConfigStatus(zoneToken: String): String? {
        return database.transaction {
            getLatestConfigStatus(this, zoneToken)
        }
    }

    /**
     * Resolves the token to its subzone, then returns that subzone's network parameters. A token
     * without a subzone, such as an identity manager token, throws IllegalStateException.
     */
    override fun getNetParamsToBeDeployed(zoneToken: String): NetworkParametersConfigEntity? {
        opsLogger.debug { "Getting network parameters to be deployed." }
        return database.transaction {
            val metadata = session.find(ConfigurationMetadata::class.java, zoneToken)
                    ?: throw IllegalArgumentException("Invalid zone token")
            val subZoneId = metadata.subZoneId
                    ?: throw IllegalStateException("Subzone ID in configuration reference must not be null")
            // This calls the public overload, which runs in its own transaction.
            getSubzoneNetworkParameters(subZoneId)
        }
    }

    override fun getAllSubzones(): List<SubzoneEntity> {
        opsLogger.debug { "Fetching all subzones." }
        return database.transaction {
            getAllSubzones(this)
        }
    }


    /**
     * Loads every subzone and touches each network map config's additionalProperties while the
     * session is open. Both the deployment check and the signer location lookup rely on this list.
     */
    private fun getAllSubzones(transaction: DatabaseTransaction): List<SubzoneEntity> {
        val resultList = transaction.session.createQuery("from ${SubzoneEntity::class.java.name}", SubzoneEntity::class.java)
                .resultList
        resultList.forEach {
            // Fetch the config and make sure to join all database entries etc.
            it.networkMapConfig?.database?.additionalProperties?.iterator()
        }
        return resultList
    }

    override fun saveSubzoneNetworkMapAddress(subZoneId: Long, networkMapAddress: InetSocketAddress) {
        auditLogger.info {"""Setting Network Map address for subzone with id $subZoneId. 
                |New Network Map address is ${networkMapAddress.prettyPrint()}""".trimMargin()}
        database.transaction {
            saveSubzoneNetworkMapAddress(this, subZoneId, networkMapAddress)
        }
    }

    override fun getSubzoneNetworkMapAddress(subZoneId: Long): InetSocketAddress {
        opsLogger.debug { "Fetching Network Map address for subzone with id $subZoneId." }
        return database.transaction {
            getSubzoneNetworkMapAddress(this, subZoneId)
        }
    }

    /**
     * Reuses the zone token of the subzone's existing network map config. A new NETWORK_MAP
     * metadata row is created when the subzone has no config or its config has no token. A missing
     * subzone throws SubzoneNotFoundException.
     */
    override fun saveSubzoneNetworkMapConfig(subZoneId: Long, networkMapConfig: NetworkMapConfigEntity): NetworkMapConfigEntity {
        auditLogger.info { "Setting Network Map configuration for subzone with id $subZoneId." }
        return database.transaction {
            val subzone = session.find(SubzoneEntity::class.java, subZoneId)
            if (subzone != null) {
                val zoneToken = subzone.networkMapConfig?.run {
                    if (zoneToken != null) {
                        zoneToken
                    } else {
                        // Inside run, this refers to the existing network map config, so the label
                        // is needed to pass the transaction.
                        val metadata = createConfigurationMetadata(this@transaction, ConfigurationService.NETWORK_MAP, subZoneId)
                        metadata.zoneToken
                    }
                } ?: run {
                    val metadata = createConfigurationMetadata(this, ConfigurationService.NETWORK_MAP, subZoneId)
                    metadata.zoneToken
                }

                // lastModified is refreshed on every save, which makes earlier pending deployments
                // for this token expire on the next deployment check.
                val newConfig = networkMapConfig.removeIds().copy(zoneToken = zoneToken, lastModified = Instant.now())
                val newSubzone = subzone.copy(networkMapConfig = newConfig)
                session.merge(newSubzone)
                newConfig
            } else {
                throw SubzoneNotFoundException("Cannot find subzone with $subZoneId")
            }
        }
    }

    override fun getSubzoneNetworkMapConfig(subZoneId: Long): NetworkMapConfigEntity? {
        opsLogger.debug { "Getting Network Map configuration for subzone with id $subZoneId." }
        return database.transaction {
            getSubzoneNetworkMapConfig(this, subZoneId)
        }
    }

    /**
     * A missing subzone throws, while a subzone without a network map config returns null. Callers
     * can therefore tell an unknown id from a subzone that has no config yet.
     */
    private fun getSubzoneNetworkMapConfig(transaction: DatabaseTransaction, subZoneId: Long): NetworkMapConfigEntity? {
        val subzone = transaction.session.find(SubzoneEntity::class.java, subZoneId)
        return if (subzone != null) {
            // Fetch the config and make sure to join all database etc.
            subzone.networkMapConfig?.database?.additionalProperties?.iterator()
            subzone.networkMapConfig
        } else {
            throw SubzoneNotFoundException("Cannot find subzone with $subZoneId")
        }
    }

    /**
     * A null argument is passed through to the save step unchanged.
     */
    override fun saveSubzoneNetworkParameters(subZoneId: Long, networkParameters: NetworkParametersConfigEntity?) {
        auditLogger.info { "Setting Network Parameters for subzone with id $subZoneId." }
        database.transaction {
            saveSubzoneNetworkParameters(this, subZoneId, networkParameters)
        }
    }

    override fun getSubzoneNetworkParameters(subZoneId: Long): NetworkParametersConfigEntity? {
        opsLogger.debug { "Getting Network Parameters for subzone with id $subZoneId." }
        return database.transaction {
            getSubzoneNetworkParameters(this, subZoneId)
        }
    }

    override fun saveSubzoneLabelData(subZoneId: Long, labelText: String, labelColor: String) {
        auditLogger.info {"""Setting label data for subzone with id $subZoneId. 
                |New label text is $labelText and new label colour is $labelColor""".trimMargin()}
        database.transaction {
            saveSubzoneLabelData(this, subZoneId, labelText, labelColor)
        }
    }

    /**
     * Returns the label text first and the label colour second.
     */
    override fun getSubzoneLabelData(subZoneId: Long): Pair<String, String> {
        opsLogger.debug { "Getting label data for subzone with id $subZoneId." }
        return database.transaction {
            getSubzoneLabelData(this, subZoneId)
        }
    }

    // The operations on an open transaction that the members above share; each runs one of the
    // function objects of this package.

    private fun saveIdentityManagerAddress(transaction: DatabaseTransaction, identityManagerAddress: InetSocketAddress) {
        // The function object is built with its argument and then invoked with the open
        // transaction.
        SaveIdentityManagerAddressTransaction(identityManagerAddress)(transaction)
    }

    /**
     * Unlike the save helpers, the lookup is called with the transaction directly and returns its
     * result.
     */
    private fun getIdentityManagerAddress(transaction: DatabaseTransaction): InetSocketAddress? =
            IdentityManagerAddressLookup(transaction)

    private fun saveSignerAddress(transaction: DatabaseTransaction, signerAddress: InetSocketAddress) {
        SaveSignerAddressTransaction(signerAddress)(transaction)
    }

    private fun getSignerAddress(transaction: DatabaseTransaction): InetSocketAddress? = SignerAddressLookup(transaction)

    private fun saveCaSmrAddress(transaction: DatabaseTransaction, smrCaAddress: InetSocketAddress?) =
            SaveCaSmrAddressTransaction(smrCaAddress)(transaction)

    private fun saveNonCaSmrAddress(transaction: DatabaseTransaction, smrNonCaAddress: InetSocketAddress?) =
            SaveNonCaSmrAddressTransaction(smrNonCaAddress)(transaction)

    private fun getCaSmrAddress(transaction: DatabaseTransaction): InetSocketAddress? = CaSmrAddressLookup(transaction)

    private fun getNonCaSmrAddress(transaction: DatabaseTransaction): InetSocketAddress? = NonCaSmrAddressLookup(transaction)

    /**
     * Runs in the transaction opened by updateConfigurationDeploymentStatus. Whatever it writes is
     * then seen by later getConfigToDeploy queries.
     */
    private fun updateConfigurationDeploymentStatus(transaction: DatabaseTransaction, zoneToken: String, configId: Long, status: ConfigurationStatus) =
            ConfigurationDeploymentStatusUpdate(zoneToken, configId, status)(transaction)

    private fun getLatestConfigStatus(transaction: DatabaseTransaction, zoneToken: String): String? =
            LatestConfigStatusLookup(zoneToken)(transaction)

    private fun saveSubzoneNetworkMapAddress(transaction: DatabaseTransaction, subZoneId: Long, networkMapAddress: InetSocketAddress) {
        SaveSubzoneNetworkMapAddressTransaction(subZoneId, networkMapAddress)(transaction)
    }

    /**
     * This is declared non-null, unlike the zone-level address lookups.
     */
    private fun getSubzoneNetworkMapAddress(transaction: DatabaseTransaction, subZoneId: Long): InetSocketAddress =
            SubzoneNetworkMapAddressLookup(subZoneId)(transaction)

    private fun saveSubzoneNetworkParameters(transaction: DatabaseTransaction, subZoneId: Long, networkParameters: NetworkParametersConfigEntity?) =
            SaveSubzoneNetworkParametersTransaction(subZoneId, networkParameters)(transaction)

    private fun getSubzoneNetworkParameters(transaction: DatabaseTransaction, subZoneId: Long): NetworkParametersConfigEntity? =
            GetSubzoneNetworkParametersTransaction(subZoneId)(transaction)

    private fun saveSubzoneLabelData(transaction: DatabaseTransaction, subZoneId: Long, labelText: String, labelColor: String) =
            SaveSubzoneLabelDataTransaction(subZoneId, labelText, labelColor)(transaction)

    /**
     * Returns the pair unchanged, text first and colour second.
     */
    private fun getSubzoneLabelData(transaction: DatabaseTransaction, subZoneId: Long): Pair<String, String> =
            SubzoneLabelDataLookup(subZoneId)(transaction)
}

/**
 * "host:port", for the audit log.
 */
internal fun InetSocketAddress.prettyPrint(): String = "$hostString:$port"
