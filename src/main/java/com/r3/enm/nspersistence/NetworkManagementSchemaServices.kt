/*
 * Groups each service's JPA entity classes into version-1 MappedSchema objects and names the
 * changelog that builds their tables. configureDatabase adds MigrationSchemaV1 to whatever set a
 * service passes, then checks or migrates all of them. As a result, every database carries the
 * migration-version table besides its own. Every schema here uses the memberless SchemaServices
 * object's class as its family.
 */
package com.r3.enm.nspersistence

import com.r3.enm.nspersistence.doorman.CertificateDataEntity
import com.r3.enm.nspersistence.doorman.CertificateRevocationListEntity
import com.r3.enm.nspersistence.doorman.CertificateRevocationRequestEntity
import com.r3.enm.nspersistence.doorman.CertificateSigningRequestEntity
import com.r3.enm.nspersistence.doorman.WorkflowCertificateRevocationRequestEntity
import com.r3.enm.nspersistence.doorman.WorkflowCertificateSigningRequestEntity
import com.r3.enm.nspersistence.migration.MigrationVersionEntity
import com.r3.enm.nspersistence.networkmap.NetworkMapEntity
import com.r3.enm.nspersistence.networkmap.NetworkParametersEntity
import com.r3.enm.nspersistence.networkmap.NodeInfoEntity
import com.r3.enm.nspersistence.networkmap.ParametersUpdateEntity
import com.r3.enm.nspersistence.zoneservice.ConfigurationDeployment
import com.r3.enm.nspersistence.zoneservice.ConfigurationMetadata
import com.r3.enm.nspersistence.zoneservice.DatabaseAdditionalPropertiesEntity
import com.r3.enm.nspersistence.zoneservice.DatabaseConfigEntity
import com.r3.enm.nspersistence.zoneservice.IdentityManagerConfigEntity
import com.r3.enm.nspersistence.zoneservice.KeyStoreEntity
import com.r3.enm.nspersistence.zoneservice.LocalSignerConfigEntity
import com.r3.enm.nspersistence.zoneservice.NetworkMapConfigEntity
import com.r3.enm.nspersistence.zoneservice.NetworkParametersConfigEntity
import com.r3.enm.nspersistence.zoneservice.NetworkParametersUpdateConfigEntity
import com.r3.enm.nspersistence.zoneservice.NotaryConfigEntity
import com.r3.enm.nspersistence.zoneservice.PackageOwnershipConfigEntity
import com.r3.enm.nspersistence.zoneservice.SSLConfigEntity
import com.r3.enm.nspersistence.zoneservice.ShellConfigEntity
import com.r3.enm.nspersistence.zoneservice.SignerConfigEntity
import com.r3.enm.nspersistence.zoneservice.SignerHsmLibraryConfigEntity
import com.r3.enm.nspersistence.zoneservice.SignerLocalKeyStoreConfigEntity
import com.r3.enm.nspersistence.zoneservice.SignerTaskConfigEntity
import com.r3.enm.nspersistence.zoneservice.SigningKeyConfigEntity
import com.r3.enm.nspersistence.zoneservice.SocketConfigEntity
import com.r3.enm.nspersistence.zoneservice.SubzoneEntity
import com.r3.enm.nspersistence.zoneservice.TrustStoreEntity
import com.r3.enm.nspersistence.zoneservice.WhitelistContractConfigEntity
import com.r3.enm.nspersistence.zoneservice.WhitelistContractsConfigEntity
import com.r3.enm.nspersistence.zoneservice.WorkflowConfigEntity
import com.r3.enm.nspersistence.zoneservice.ZoneEntity
import net.corda.core.schemas.MappedSchema

/**
 * The database schema of each service: its entities and the Liquibase changelog that creates
 * their tables (under `migration/` in the resources).
 */
object NetworkManagementSchemaServices {
    /**
     * Memberless marker whose class is the schema family shared by every schema below.
     */
    object SchemaServices

    /**
     * Identity Manager tables: signing requests, issued certificate data, revocation requests and
     * lists, and the workflow status of both request kinds.
     */
    object DoormanSchemaV1 : MappedSchema(SchemaServices::class.java, 1, listOf(
            CertificateSigningRequestEntity::class.java,
            CertificateDataEntity::class.java,
            CertificateRevocationRequestEntity::class.java,
            CertificateRevocationListEntity::class.java,
            WorkflowCertificateSigningRequestEntity::class.java,
            WorkflowCertificateRevocationRequestEntity::class.java)) {
        /**
         * These tables are created or updated from this changelog when the schema is passed to
         * configureDatabase. An entity added to the list therefore needs a matching change in the
         * changelog.
         */
        override val migrationResource = "doorman.changelog-master"
    }

    /**
     * Network Map tables: signed maps, network parameters, the scheduled parameters update and
     * node infos. configureNetworkMapDatabase opens a database with just this schema plus
     * MigrationSchemaV1.
     */
    object NetworkMapSchemaV1 : MappedSchema(SchemaServices::class.java, 1, listOf(
            NetworkMapEntity::class.java,
            NetworkParametersEntity::class.java,
            ParametersUpdateEntity::class.java,
            NodeInfoEntity::class.java)) {
        override val migrationResource = "network-map.changelog-master"
    }

    /**
     * Zone service tables: zones and subzones, configuration metadata and deployment history, and
     * one entity for each kind of stored service configuration.
     */
    object ZoneServiceSchemaV1 : MappedSchema(SchemaServices::class.java, 1, listOf(
            ZoneEntity::class.java, SubzoneEntity::class.java,
            ConfigurationMetadata::class.java, ConfigurationDeployment::class.java,
            IdentityManagerConfigEntity::class.java, NetworkMapConfigEntity::class.java, SignerConfigEntity::class.java,
            SignerTaskConfigEntity::class.java, SigningKeyConfigEntity::class.java, SignerHsmLibraryConfigEntity::class.java,
            SignerLocalKeyStoreConfigEntity::class.java, WorkflowConfigEntity::class.java, LocalSignerConfigEntity::class.java,
            KeyStoreEntity::class.java, TrustStoreEntity::class.java, SSLConfigEntity::class.java, SocketConfigEntity::class.java,
            ShellConfigEntity::class.java, DatabaseConfigEntity::class.java, DatabaseAdditionalPropertiesEntity::class.java,
            NetworkParametersConfigEntity::class.java, NetworkParametersUpdateConfigEntity::class.java, NotaryConfigEntity::class.java,
            PackageOwnershipConfigEntity::class.java, WhitelistContractConfigEntity::class.java,
            WhitelistContractsConfigEntity::class.java)) {
        /**
         * Like the other schemas, this changelog is applied only to databases whose schema set
         * includes ZoneServiceSchemaV1.
         */
        override val migrationResource = "zone.changelog-master"
    }

    /**
     * The migration version of each service, and the id sequence the entities share; every
     * service's database has it.
     */
    object MigrationSchemaV1 : MappedSchema(SchemaServices::class.java, 1, listOf(MigrationVersionEntity::class.java)) {
        /**
         * configureDatabase merges this schema into a Set, so a caller that passes it explicitly
         * still gets it only once.
         */
        override val migrationResource = "migration-version.changelog-master"
    }
}
