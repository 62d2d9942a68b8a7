/*
 * Runs the Zone's persistent storage against its own in-memory H2 database for each test instance,
 * which JUnit creates anew for every test. Configs go in as entities built from user configs and
 * come back converted to user configs, so each check compares the read-back value with the
 * original by equality. The Identity Manager's save returns a zone token, and the deployment
 * checks use that token to request, report and re-request its configuration. The Signer's tasks
 * are read back against the Identity Manager config and subzones saved before them. The last test
 * opens a second database to see migration refused, then applied.
 */
package com.r3.enm.nspersistence

import com.r3.cordacrossports.CordaPersistence
import com.r3.cordacrossports.OutstandingDatabaseChangesException
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.ConfigurationStatus
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.user.UserCrrWorkflowConfig
import com.r3.enm.nsconfig.user.UserCsrWorkflowConfig
import com.r3.enm.nsconfig.user.UserENMDBConfig
import com.r3.enm.nsconfig.user.UserIMConfig
import com.r3.enm.nsconfig.user.UserIssuanceServiceConfig
import com.r3.enm.nsconfig.user.UserNetworkMapConfig
import com.r3.enm.nsconfig.user.UserNetworkParametersConfig
import com.r3.enm.nsconfig.user.UserNetworkParametersUpdateConfig
import com.r3.enm.nsconfig.user.UserNotaryConfig
import com.r3.enm.nsconfig.user.UserPackageOwnershipConfig
import com.r3.enm.nsconfig.user.UserRemoteAuthServiceConfig
import com.r3.enm.nsconfig.user.UserRemoteENMServiceConfig
import com.r3.enm.nsconfig.user.UserRevocationServiceConfig
import com.r3.enm.nsconfig.user.UserSocketConfig
import com.r3.enm.nsconfig.user.UserVersionInfoValidationConfig
import com.r3.enm.nsconfig.user.UserWhitelistContractConfig
import com.r3.enm.nsconfig.user.UserWhitelistContractsConfig
import com.r3.enm.nsconfig.user.signingservice.UserCSRSigningTaskConfig
import com.r3.enm.nsconfig.user.signingservice.UserLocalKeyStoreConfig
import com.r3.enm.nsconfig.user.signingservice.UserLocalSigningKeyConfig
import com.r3.enm.nsconfig.user.signingservice.UserNetworkMapSigningTaskConfig
import com.r3.enm.nsconfig.user.signingservice.UserScheduleConfiguration
import com.r3.enm.nsconfig.user.signingservice.UserSigningServiceConfig
import com.r3.enm.nspersistence.impl.PersistentZoneStorage
import com.r3.enm.nspersistence.impl.SubzoneNotFoundException
import com.r3.enm.nspersistence.zoneservice.IdentityManagerConfigEntity
import com.r3.enm.nspersistence.zoneservice.NetworkMapConfigEntity
import com.r3.enm.nspersistence.zoneservice.NetworkParametersConfigEntity
import com.r3.enm.nspersistence.zoneservice.SignerConfigEntity
import com.typesafe.config.ConfigFactory
import net.corda.core.crypto.SecureHash
import net.corda.core.utilities.NetworkHostAndPort
import net.corda.nodeapi.internal.persistence.TransactionIsolationLevel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.InetSocketAddress
import java.net.URL
import java.nio.file.Paths
import java.time.Duration
import java.time.Instant
import java.util.Properties
import java.util.UUID

class ZoneStorageTest {
    private val ctx = LoggingContext("test")
    /**
     * The random UUID gives each test instance a database of its own name, and DB_CLOSE_DELAY=-1
     * keeps an H2 in-memory database alive while no connection is open, which the migration test
     * relies on when it reopens the same URL after closing it.
     */
    private val database = openDatabase("jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1", runMigration = true)
    /**
     * Authentication is switched off here, and the deployment test expects this same auth service
     * setting to appear inside the Identity Manager configuration handed out for deployment.
     */
    private val storage = PersistentZoneStorage(database, UserRemoteAuthServiceConfig(disableAuthentication = true), ctx)

    /**
     * Each test gets a fresh database under a new UUID, so closing here releases connections
     * rather than clearing data for the next test.
     */
    @AfterEach
    fun close() = database.close()

    /**
     * Follows the services' own start path: the user config is validated first, then turned into a
     * runtime config that supplies both the data source properties and the database settings to
     * configureDatabase, with only the Zone service schema. With runMigration false, opening a
     * database whose schema is behind throws OutstandingDatabaseChangesException.
     */
    private fun openDatabase(url: String, runMigration: Boolean): CordaPersistence =
            UserENMDBConfig(driverClassName = "org.h2.Driver", url = url, user = "sa", password = "", runMigration = runMigration)
                    .apply { validate(context = ConfigContext()) }
                    .toRuntimeConfig(ConfigContext())
                    .let { configureDatabase(it.toDataSourceProperties(), it, setOf(NetworkManagementSchemaServices.ZoneServiceSchemaV1), ctx) }

    // A service's database as the Zone stores it: every stored setting given.
    private fun serviceDatabase(name: String) = UserENMDBConfig("org.h2.Driver", "jdbc:h2:file:./$name", "sa", "db-secret", true, false, null,
            TransactionIsolationLevel.READ_COMMITTED, null, false, null, 100, null, Properties().apply { setProperty("maximumPoolSize", "5") })

    /**
     * An Identity Manager config with both workflow kinds, a database with every setting given and
     * distinct ports, so a round trip that dropped any field would fail the equality checks. Its
     * issuance listener, port 31411, is also where the Network Map config below and the Signer's
     * csr task are expected to point.
     */
    private val imConfig = UserIMConfig(
            address = NetworkHostAndPort("localhost", 31410),
            database = serviceDatabase("im"),
            workflows = mapOf(
                    "issuance" to UserIssuanceServiceConfig(10000, UserVersionInfoValidationConfig(), UserCsrWorkflowConfig("com.example.Issuance", null, "issuance"),
                            "issuance", UserSocketConfig(31411), false),
                    "revocation" to UserRevocationServiceConfig(UserCrrWorkflowConfig("com.example.Revocation", null, "revocation"), 10000,
                            listOf("crl/doorman.crl"), "revocation", UserSocketConfig(31412))),
            localSigner = null,
            shell = null,
            adminListener = UserSocketConfig(31413),
            crlIssuer = "CN=Doorman, O=Test, L=London, C=GB")

    /**
     * Its socket listener on 31421 is the port the Signer's networkMap task is expected to use
     * once this config is stored in a subzone; 31420 is the HTTP address and is not expected
     * there.
     */
    private val networkMapConfig = UserNetworkMapConfig(NetworkHostAndPort("localhost", 31420), serviceDatabase("nm"), 10000,
            UserVersionInfoValidationConfig(true, 4), null, UserSocketConfig(31421), identityManager = UserRemoteENMServiceConfig("localhost", 31411, null, null, null, null),
            revocation = null, shell = null)

    @Test
    fun `the identity manager, network map and signer configs are stored and read back, the signer's with the zone's service locations`() {
        // The address is saved apart from the config; 31415 appears in no expected value below, so
        // the Signer's csr location is taken from the config's issuance listener, not from this
        // address.
        storage.saveIdentityManagerAddress(InetSocketAddress("localhost", 31415))
        // The returned entity carries the zone token that identifies this service's configuration.
        val imToken = storage.saveIdentityManagerConfig(IdentityManagerConfigEntity.fromUserConfig(imConfig)).zoneToken
        // The round trip must return a config equal to imConfig, including the nested service
        // database and both workflows.
        assertEquals(imConfig, storage.identityManagerConfig!!.toUserIMConfig(null))
        // A changed config keeps its zone token.
        val changedImConfig = imConfig.copy(crlIssuer = "CN=Other, O=Test, L=London, C=GB")
        assertEquals(imToken, storage.saveIdentityManagerConfig(IdentityManagerConfigEntity.fromUserConfig(changedImConfig)).zoneToken)
        assertEquals(changedImConfig, storage.getIdentityManagerConfig()!!.toUserIMConfig(null))

        // The arguments are the Network Map address, an optional Network Map config, optional
        // network parameters, a label and its colour; the result is the new subzone's id.
        val subZoneId = storage.createSubzone(InetSocketAddress("localhost", 31424), NetworkMapConfigEntity.fromUserConfig(networkMapConfig), null, "Subzone A", "#ff0000")
        // The subzone id becomes the Network Map's auth object id.
        assertEquals(networkMapConfig.copy(authObjectId = "$subZoneId"), storage.getSubzoneNetworkMapConfig(subZoneId)!!.toUserNetworkmapConfig(null, subZoneId))

        // The service locations given to the tasks here, host elsewhere on ports 1 and 2, do not
        // come back: reading the config back replaces them with the addresses the zone holds.
        val signerConfig = UserSigningServiceConfig(
                shell = null,
                signingKeys = mapOf("key1" to UserLocalSigningKeyConfig("signing-key", UserLocalKeyStoreConfig(Paths.get("signer.jks"), "store-secret"), "key-secret", null)),
                signers = mapOf(
                        "csr" to UserCSRSigningTaskConfig("key1", listOf(UserRemoteENMServiceConfig("elsewhere", 1, null, null, null, null)), null, null,
                                URL("http://localhost:31410/certificate-revocation-list/doorman"), 365),
                        "networkMap" to UserNetworkMapSigningTaskConfig("key1", listOf(UserRemoteENMServiceConfig("elsewhere", 2, null, null, null, null)),
                                UserScheduleConfiguration(Duration.ofMinutes(1)), null)),
                adminListener = UserSocketConfig(31433),
                authServiceConfig = null)
        storage.saveSignerConfig(SignerConfigEntity.fromUserConfig(signerConfig))
        // The read-back needs the Identity Manager config and the subzone saved above, since the
        // expected task locations below are taken from them.
        val readBack = storage.toUserSigningServiceConfig(storage.signerConfig!!, null)
        // Keys and admin listener are compared alone because the task locations change: the csr
        // task's elsewhere:1 becomes localhost:31411, the issuance listener of imConfig.
        assertEquals(signerConfig.signingKeys, readBack.signingKeys)
        assertEquals(signerConfig.adminListener, readBack.adminListener)
        // The tasks reach the services at the addresses the zone holds: the Identity Manager's issuance
        // listener, and the listener of each subzone's Network Map.
        assertEquals(listOf(UserRemoteENMServiceConfig("localhost", 31411, false, true, null, null)), readBack.signers.getValue("csr").serviceLocation)
        // One location per subzone that has a Network Map, here the single subzone: the Network
        // Map's listener port 31421, not its HTTP port 31420 or the subzone address 31424, tagged
        // with the subzone id.
        assertEquals(listOf(UserRemoteENMServiceConfig("localhost", 31421, false, true, null, null, subZoneId)), readBack.signers.getValue("networkMap").serviceLocation)
        // The schedule is kept as given, unlike the locations of the same task.
        assertEquals(Duration.ofMinutes(1), readBack.signers.getValue("networkMap").schedule!!.interval)
    }

    @Test
    fun `subzones keep their network map address, network parameters and label data`() {
        val parameters = UserNetworkParametersConfig(4, listOf(UserNotaryConfig(notaryX500Name = "O=Notary, L=London, C=GB", validating = false)), 10485760, 524288000, 30,
                UserWhitelistContractsConfig(listOf(Paths.get("cordapps/contracts.jar")), listOf(UserWhitelistContractConfig("com.example.Contract", listOf(SecureHash.sha256("attachment")))), listOf("com.example.Excluded")),
                listOf(UserPackageOwnershipConfig("com.example", Paths.get("owner.pem"))), UserNetworkParametersUpdateConfig("update", Instant.parse("2030-01-01T00:00:00Z")), 2)
        // Only the first subzone gets network parameters, and neither gets a Network Map config.
        val first = storage.createSubzone(InetSocketAddress("localhost", 31424), null, NetworkParametersConfigEntity.fromUserConfig(parameters), "Subzone A", "#ff0000")
        val second = storage.createSubzone(InetSocketAddress("localhost", 31434), null, null, "Subzone B", "#00ff00")

        // Label data and the Network Map address are changed after creation, so the reads below
        // must return these values and not those passed to createSubzone.
        storage.saveSubzoneLabelData(second, "Subzone C", "#0000ff")
        storage.saveSubzoneNetworkMapAddress(second, InetSocketAddress("localhost", 31444))

        // allSubzones is sorted by id because its order is not relied on; the first subzone keeps
        // its original label, the second shows only the update.
        assertEquals(listOf(first to ("Subzone A" to "#ff0000"), second to ("Subzone C" to "#0000ff")),
                storage.allSubzones.sortedBy { it.id }.map { it.id to (it.label to it.labelColor) })
        assertEquals("Subzone C" to "#0000ff", storage.getSubzoneLabelData(second))
        assertEquals(InetSocketAddress("localhost", 31444), storage.getSubzoneNetworkMapAddress(second))
        // The whole parameters config round-trips, including notaries, whitelisted contracts,
        // excluded packages, package ownership and the pending update.
        assertEquals(parameters, storage.getSubzoneNetworkParameters(first)!!.toUserNetworkParametersConfig())
        // A subzone created without parameters reads back null, not defaults.
        assertNull(storage.getSubzoneNetworkParameters(second))
        // This database holds just the two subzones created above, so an id 1000 past the second
        // is unknown, and a lookup by it throws rather than returning null.
        assertThrows<SubzoneNotFoundException> { storage.getSubzoneLabelData(second + 1000) }
    }

    @Test
    fun `a configuration is deployed under its zone token and its deployment status is recorded`() {
        val zoneToken = storage.saveIdentityManagerConfig(IdentityManagerConfigEntity.fromUserConfig(imConfig)).zoneToken
        // Saving alone records no status; one appears only once a deployment has been requested.
        assertNull(storage.getLatestConfigStatus(zoneToken))

        // Requesting the config to deploy creates a deployment record, whose status reads
        // NOT_DEPLOYED below.
        val deployment = storage.getConfigToBeDeployed(zoneToken)!!
        // Both sides are parsed as HOCON so that formatting and key order of the rendered text do
        // not matter; the expected text is imConfig with the storage's own auth service setting
        // added.
        assertEquals(ConfigFactory.parseString(imConfig.copy(authServiceConfig = UserRemoteAuthServiceConfig(disableAuthentication = true)).toText().toString()),
                ConfigFactory.parseString(deployment.configuration))
        assertEquals(ConfigurationStatus.NOT_DEPLOYED.name, storage.getLatestConfigStatus(zoneToken))
        // Until the service reports back, the same deployment is handed out.
        assertEquals(deployment, storage.getConfigToBeDeployed(zoneToken))

        // A deployment can be updated only under the zone token it was issued for; any other token
        // throws.
        assertThrows<IllegalArgumentException> { storage.updateConfigurationDeploymentStatus(deployment.id, "another-token", ConfigurationStatus.DEPLOYED) }
        storage.updateConfigurationDeploymentStatus(deployment.id, zoneToken, ConfigurationStatus.DEPLOYED)
        assertEquals(ConfigurationStatus.DEPLOYED.name, storage.getLatestConfigStatus(zoneToken))
        // Once the status is DEPLOYED, nothing is pending for this token and the call returns
        // null.
        assertNull(storage.getConfigToBeDeployed(zoneToken))

        // A changed configuration is deployed anew.
        storage.saveIdentityManagerConfig(IdentityManagerConfigEntity.fromUserConfig(imConfig.copy(crlIssuer = null)))
        // Saving a changed config makes a new deployment with a different id under the same token.
        assertNotEquals(deployment.id, storage.getConfigToBeDeployed(zoneToken)!!.id)
        // An unknown token throws, unlike a known token with nothing pending, which gives null.
        assertThrows<IllegalArgumentException> { storage.getConfigToBeDeployed("unknown-token") }
    }

    @Test
    fun `a database with pending changes is refused without runMigration and migrated with it`() {
        // A second database with a new UUID, so it starts with no schema at all.
        val url = "jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1"
        // Without migration, the missing schema counts as outstanding changes and opening fails.
        assertThrows<OutstandingDatabaseChangesException> { openDatabase(url, runMigration = false) }
        // Migrates and closes; the in-memory data stays for the next open because of
        // DB_CLOSE_DELAY=-1.
        openDatabase(url, runMigration = true).close()
        // Reopened without migration, the now-current schema is accepted, and a write through a
        // new storage shows its tables are in place.
        openDatabase(url, runMigration = false).use { migrated ->
            PersistentZoneStorage(migrated, UserRemoteAuthServiceConfig(disableAuthentication = true), ctx)
                    .saveSignerAddress(InetSocketAddress("localhost", 31430))
        }
    }
}
