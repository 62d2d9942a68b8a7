/*
 * Runs a sample admin client against a Zone service and provides builders for the sample
 * configurations it sends. `main` opens a client to a local admin port and waits briefly for the
 * connection. It pings the server, creates a sub-zone, then reads and updates that sub-zone using
 * the id the create call returned. It ends with zone-wide identity manager and service address
 * calls. Builders named "dummy" fill only the required fields, while the "full" ones fill most
 * optional fields. Several "full" builders construct persistence entities and convert them to user
 * config objects, so both representations are exercised.
 */
package com.r3.enm.admin.client.samples

import com.fasterxml.jackson.databind.ObjectMapper
import com.r3.enm.admin.api.handlers.AdminPingResponse
import com.r3.enm.admin.api.model.LabelData
import com.r3.enm.admin.client.ZoneServiceClientV1
import com.r3.enm.admin.server.BuildAuthenticationClients.DEV_VALID_TOKEN
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeIMServiceConfig
import com.r3.enm.nsconfig.user.ConfigFileServiceType
import com.r3.enm.nsconfig.user.UserCrrWorkflowConfig
import com.r3.enm.nsconfig.user.UserCsrWorkflowConfig
import com.r3.enm.nsconfig.user.UserENMDBConfig
import com.r3.enm.nsconfig.user.UserIMConfig
import com.r3.enm.nsconfig.user.UserIMServiceConfig
import com.r3.enm.nsconfig.user.UserIssuanceServiceConfig
import com.r3.enm.nsconfig.user.UserLocalSignerConfig
import com.r3.enm.nsconfig.user.UserNetworkMapConfig
import com.r3.enm.nsconfig.user.UserNetworkParametersConfig
import com.r3.enm.nsconfig.user.UserRevocationServiceConfig
import com.r3.enm.nsconfig.user.UserSSLConfig
import com.r3.enm.nsconfig.user.UserSSLKeyStoreConfig
import com.r3.enm.nsconfig.user.UserSSLTrustStoreConfig
import com.r3.enm.nsconfig.user.UserSocketConfig
import com.r3.enm.nsconfig.user.UserVersionInfoValidationConfig
import com.r3.enm.nsconfig.user.signingservice.UserSigningServiceConfig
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
import com.r3.enm.nspersistence.zoneservice.SignerTaskConfigEntity
import com.r3.enm.nspersistence.zoneservice.SigningKeyConfigEntity
import com.r3.enm.nspersistence.zoneservice.SocketConfigEntity
import com.r3.enm.nspersistence.zoneservice.TrustStoreEntity
import com.r3.enm.nspersistence.zoneservice.WhitelistContractConfigEntity
import com.r3.enm.nspersistence.zoneservice.WhitelistContractsConfigEntity
import com.r3.enm.nspersistence.zoneservice.WorkflowConfigEntity
import com.typesafe.config.ConfigFactory
import net.corda.core.crypto.SecureHash
import net.corda.core.utilities.NetworkHostAndPort
import net.corda.core.utilities.days
import net.corda.nodeapi.internal.persistence.TransactionIsolationLevel
import org.slf4j.LoggerFactory
import java.net.InetSocketAddress
import java.net.URL
import java.nio.file.Paths
import java.time.Instant
import java.util.Properties
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Ports shared by the builders below: the service port is the main listening address, the ENM port
 * is used for ENM and sub-zone sockets, and the admin port is used for admin sockets.
 */
const val DEFAULT_SERVICE_PORT = 10000
const val DEFAULT_ENM_PORT = 10001
const val DEFAULT_ADMIN_PORT = 10002

/**
 * Every call after the ping prints and logs its result the same way, so the console shows each
 * request's outcome in order.
 */
fun main(args: Array<String>) {
    val loggingContext = LoggingContext("dummy-admin-client")
    val objectMapper = ObjectMapper()
    objectMapper.findAndRegisterModules()

    // The first argument, if given, must be an integer: "6000" connects to port 6000, and a
    // non-numeric value makes toInt throw NumberFormatException before any connection is made.
    val port = (if (args.isEmpty()) "5053" else args[0]).toInt()
    // The Zone's admin port on this machine.
    val client = ZoneServiceClientV1(InetSocketAddress("localhost", port), objectMapper, NSNettyLogWrapper(loggingContext, "DummyAdminClient"))
    // connect starts the connection, and waitForConnection below only waits for its result, so
    // this call must come first.
    client.connect()

    // use closes the client when the block ends, whether it ends normally or with an exception.
    client.use {
        val logger = LoggerFactory.getLogger(ZoneServiceClientV1::class.java)
        try {
            // The wait is bounded to two seconds. A timeout is only reported, so the calls below
            // are still attempted on a connection that may not be up; other failures from get
            // propagate out of main.
            client.waitForConnection().get(2, TimeUnit.SECONDS)
        } catch (te: TimeoutException) {
            println("Timed out connecting to server")
        }

        val promise = client.pingServer()
        // get blocks with no timeout. A null ping result is replaced with an empty string so the
        // print still shows something, while a result of another type fails the cast.
        var response: Any = (promise.get() as AdminPingResponse?) ?: ""
        println("Response = $response")
        logger.info("Response = $response")


        // Sub-zone API
        // The token a Zone with authentication disabled accepts.
        val authenticationToken = DEV_VALID_TOKEN
        // Both configs are sent as their text form rather than as objects, so the server receives
        // the same representation a user would write in a config file.
        response = client.createSubzone(authenticationToken,
                InetSocketAddress("networkmap.net", DEFAULT_SERVICE_PORT),
                fullNetworkMapConfig().toText().toString(),
                fullNetworkParameters().toText().toString())
        println("Response = $response")
        logger.info("Response = $response")
        // The id assigned by the server on creation keys every sub-zone call that follows, so
        // createSubzone has to succeed before any of them can work.
        val subZoneId = response.subZoneId
        // The new address changes both host and port (networkmap.net:10000 to
        // networkmap.example.net:10001), so the following address read can be told apart from the
        // original.
        response = client.updateSubzoneAddress(authenticationToken, subZoneId, InetSocketAddress("networkmap.example.net", DEFAULT_ENM_PORT))
        println("Response = $response")
        logger.info("Response = $response")
        response = client.getServicesAddresses(authenticationToken, subZoneId)
        println("Response = $response")
        logger.info("Response = $response")
        response = client.getNetworkMapConfig(authenticationToken, subZoneId)
        println("Response = $response")
        logger.info("Response = $response")
        response = client.getNetworkParameters(authenticationToken, subZoneId)
        println("Response = $response")
        logger.info("Response = $response")
        response = client.getSubzoneLabelData(authenticationToken, subZoneId)
        println("Response = $response")
        logger.info("Response = $response")
        // Only the first constructor value of the default label data is replaced. The reads
        // immediately before and after this update let the change be compared.
        response = client.updateSubzoneLabelData(authenticationToken, subZoneId, LabelData.default.copy("#0000FF"))
        println("Response = $response")
        logger.info("Response = $response")
        response = client.getSubzoneLabelData(authenticationToken, subZoneId)
        println("Response = $response")
        logger.info("Response = $response")
        // Built from the minimal config with only pollingInterval changed, so the effect of the
        // update is easy to see in the next read.
        response = client.updateNetworkMapConfig(authenticationToken, subZoneId, dummyNetworkMapConfig().copy(pollingInterval = 20_000).toText().toString())
        println("Response = $response")
        logger.info("Response = $response")
        // The update starts from the minimal parameters, which set the minimum platform version to
        // 1, and raises it to 2.
        response = client.updateNetworkParameters(authenticationToken, subZoneId, dummyNetworkParameters().copy(minimumPlatformVersion = 2).toText().toString())
        println("Response = $response")
        logger.info("Response = $response")
        // Lists all sub-zones, which should now include the one created above.
        response = client.getAllSubzones(authenticationToken)
        println("Response = $response")
        logger.info("Response = $response")

        // ZoneService API
        // Identity Manager
        response = client.updateIdentityManagerAddress(authenticationToken, InetSocketAddress("identitymanager.example.net", DEFAULT_SERVICE_PORT))
        println("Response = $response")
        logger.info("Response = $response")
        response = client.updateIdentityManagerConfig(authenticationToken, fullIdentityManagerConfig().toText().toString())
        println("Response = $response")
        logger.info("Response = $response")
        response = client.updateCaSmrAddress(authenticationToken, InetSocketAddress("smr.example.net", 20002))
        println("Response = $response")
        logger.info("Response = $response")
        response = client.updateNonCaSmrAddress(authenticationToken, InetSocketAddress("smr.example.net", 20003))
        println("Response = $response")
        logger.info("Response = $response")
        response = client.updateSignerAddress(authenticationToken, InetSocketAddress("signer.example.net", 20004))
        println("Response = $response")
        logger.info("Response = $response")
        // Without a sub-zone id this overload asks for the zone-level service addresses, which
        // should reflect the identity manager, SMR and signer updates just made.
        response = client.getServicesAddresses(authenticationToken)
        println("Response = $response")
        logger.info("Response = $response")
        response = client.getIdentityManagerConfig(authenticationToken)
        println("Response = $response")
        logger.info("Response = $response")
    }
}

/**
 * Minimal identity manager config: an address, the minimal database config, no workflows and the
 * two optional trailing values left null.
 */
fun dummyIdentityManagerConfig(): UserIMConfig {
    return UserIMConfig(
            NetworkHostAndPort("identitymanager.net", DEFAULT_SERVICE_PORT),
            dummyDatabaseConfig(),
            emptyMap(),
            null, null)
}

/**
 * Builds the identity manager config directly from user config classes, with one issuance and one
 * revocation workflow keyed by their aliases. It is the counterpart of fullIdentityManagerConfig,
 * which reaches the same type via an entity.
 */
fun fullUserIdentityManagerConfig(): UserIMConfig {
    return UserIMConfig(
            NetworkHostAndPort("identitymanager.net", DEFAULT_SERVICE_PORT),
            fullUserENMDBConfig(),
            mapOf("alias1" to fullIssuanceWorkflowConfig("alias1"), "alias2" to fullRevocationWorkflowConfig("alias2")),
            fullUserLocalSignerConfig(), null, fullUserSocketConfig(DEFAULT_ADMIN_PORT), null)
}

fun fullIdentityManagerConfig(): UserIMConfig {
    // One database entity is built and passed into the identity manager entity.
    val databaseConfig = fullDatabaseConfig()
    // The two workflows get distinct ports, 5051 and 5052, and distinct types, issuance and
    // revocation.
    val workflowConfigs = mutableSetOf(fullWorkflowConfig("alias1", 5051, ConfigFileServiceType.ISSUANCE), fullWorkflowConfig("alias2", 5052, ConfigFileServiceType.REVOCATION))
    val socketConfig = fullSocketConfig(DEFAULT_ADMIN_PORT)
    // The entity id is left null and the last two fields are given a sample token and
    // Instant.EPOCH. The entity is then converted, so this path exercises the entity to user
    // config mapping.
    return IdentityManagerConfigEntity(
            null, "identitymanager.net", DEFAULT_SERVICE_PORT,
            databaseConfig, workflowConfigs, fullLocalSignerConfig(), null, socketConfig, null, "exampletoken", Instant.EPOCH
    ).toUserIMConfig(null)
}

/**
 * Minimal network map config with a 10_000 value and all optional parts null; main copies it with
 * pollingInterval set to 20_000 to build its update.
 */
fun dummyNetworkMapConfig(): UserNetworkMapConfig {
    return UserNetworkMapConfig(
            NetworkHostAndPort("networkmap.example.net", DEFAULT_SERVICE_PORT),
            dummyDatabaseConfig(),
            10_000,
            null, null, null, null,
            null, null, null, null)
}

/**
 * User-class network map config with every socket filled in: the ENM socket uses DEFAULT_ENM_PORT,
 * the admin socket DEFAULT_ADMIN_PORT, and the two remote service configs use ports 10000 and
 * 5052.
 */
fun fullUserNetworkMapConfig(): UserNetworkMapConfig {
    return UserNetworkMapConfig(
            NetworkHostAndPort("networkmap.net", DEFAULT_SERVICE_PORT),
            fullUserENMDBConfig(),
            10_000,
            UserVersionInfoValidationConfig(true, 1),
            fullUserLocalSignerConfig(),
            fullUserSocketConfig(DEFAULT_ENM_PORT), fullUserSocketConfig(DEFAULT_ADMIN_PORT),
            true,
            fullSocketConfig().toUserRemoteENMServiceConfig(), fullSocketConfig(5052).toUserRemoteENMServiceConfig(),
            null, null, null, null)
}

fun fullNetworkMapConfig(): UserNetworkMapConfig {
    // Mirrors fullUserNetworkMapConfig as a persistence entity with the same ports, then converts
    // it. This is the config main sends when creating the sub-zone.
    return NetworkMapConfigEntity(
            null, "networkmap.net", DEFAULT_SERVICE_PORT, fullDatabaseConfig(),
            10_000,
            true, 1,
            fullLocalSignerConfig(),
            fullSocketConfig(DEFAULT_ENM_PORT), fullSocketConfig(DEFAULT_ADMIN_PORT),
            true,
            fullSocketConfig(DEFAULT_SERVICE_PORT), fullSocketConfig(5052),
            null, "exampletoken", Instant.EPOCH
    ).toUserNetworkmapConfig(null, null)
}

/**
 * Minimal parameters with no notaries, no package ownership entries and an empty whitelist; the
 * version value 1 is what main later raises to 2.
 */
fun dummyNetworkParameters(): UserNetworkParametersConfig {
    return NetworkParametersConfigEntity(
            null, 1, mutableSetOf(),
            10_000, 10_000, 100,
            dummyWhitelistContractsConfig(),
            mutableSetOf()
    ).toUserNetworkParametersConfig()
}

/**
 * Full parameters with three notaries, three package ownership entries, a populated whitelist and
 * a scheduled parameters update.
 */
fun fullNetworkParameters(): UserNetworkParametersConfig {
    return NetworkParametersConfigEntity(
            null, 1, mutableSetOf(
                fullNotaryConfig("nodeInfo1"),
                fullNotaryConfig("nodeInfo2"),
                fullNotaryConfig("nodeInfo3")),
            10_000, 10_000,
            100,
            fullWhitelistContractsConfig(),
            mutableSetOf(
                    fullPackageOwnershipConfig("package1"),
                    fullPackageOwnershipConfig("package2"),
                    fullPackageOwnershipConfig("package3"),
            ), fullNetworkParametersUpdateConfig(), 1
    ).toUserNetworkParametersConfig()
}

/**
 * Signer entity with empty key, task and HSM library lists; only the socket config is filled in.
 */
fun dummySignerConfig(ctx: LoggingContext): UserSigningServiceConfig {
    val signerConfig = SignerConfigEntity(
            null, mutableListOf(), null, null, mutableListOf(), fullSocketConfig(), mutableListOf(), null, "exampletoken", Instant.EPOCH
    )
    return signerConfig.toUserSigningServiceConfig(null, ctx = ctx)
}

/**
 * Full signer with one HSM library, one signing key and the single CRL task. The variants below
 * differ only in their task lists.
 */
fun fullSignerConfig(ctx: LoggingContext): UserSigningServiceConfig {
    val hsmLibraries = mutableListOf(fullHsmLibraryConfig())
    val signingKeys = mutableListOf(fullSigningKeyConfig())
    val signerTasks = mutableListOf(fullSignerTaskConfig())
    val socketConfig = fullSocketConfig()
    return SignerConfigEntity(
            null, signingKeys, null, null, signerTasks, socketConfig, hsmLibraries, null, "exampletoken", Instant.EPOCH
    ).toUserSigningServiceConfig(null, ctx = ctx)
}

/**
 * CA-side variant: it runs the CRL task plus the CSR issuance task.
 */
fun fullSignerConfigCa(ctx: LoggingContext): UserSigningServiceConfig {
    val hsmLibraries = mutableListOf(fullHsmLibraryConfig())
    val signingKeys = mutableListOf(fullSigningKeyConfig())
    val signerTasks = mutableListOf(fullSignerTaskConfig(), fullSignerTaskConfigIssuance())
    val socketConfig = fullSocketConfig()
    return SignerConfigEntity(
            null, signingKeys,null, null, signerTasks, socketConfig, hsmLibraries, null, "exampletoken", Instant.EPOCH
    ).toUserSigningServiceConfig(null, ctx = ctx)
}

/**
 * Non-CA variant: its network map and network parameters tasks both carry the given sub-zone id,
 * so the signer config is tied to one sub-zone.
 */
fun fullSignerConfigNonCa(ctx: LoggingContext, subzoneId: Long): UserSigningServiceConfig {
    val hsmLibraries = mutableListOf(fullHsmLibraryConfig())
    val signingKeys = mutableListOf(fullSigningKeyConfig())
    val signerTasks = mutableListOf(fullSignerTaskConfigNetMap(subzoneId), fullSignerTaskConfigNetParams(subzoneId))
    val socketConfig = fullSocketConfig()
    return SignerConfigEntity(
            null, signingKeys, null,null, signerTasks, socketConfig, hsmLibraries, null, "exampletoken", Instant.EPOCH
    ).toUserSigningServiceConfig(null, ctx = ctx)
}

/**
 * The library settings are held as HOCON text; trimIndent removes the common leading indentation
 * so the text starts at column zero.
 */
fun fullHsmLibraryConfig(): SignerHsmLibraryConfigEntity {
    return SignerHsmLibraryConfigEntity(
            null, """
            type = "UTIMACO_HSM"
            jars = [
                "/var/corda/hsm_libraries/utimaco.jar"
            ]
        """.trimIndent())
}

/**
 * The key settings are HOCON text, and the alias inside it matches the entity's own alias value.
 */
fun fullSigningKeyConfig(): SigningKeyConfigEntity {
    return SigningKeyConfigEntity(
            null, "crlsigningkey", """
            type = "LOCAL"
            alias = "crlsigningkey"
            keyStore = {
                file = "/var/corda/keystore.jks"
                password = "password"
            }
        """.trimIndent()
    )
}

/**
 * The sub-zone id is interpolated into the HOCON text, so each call yields a task for that
 * sub-zone only. The task targets port 5057.
 */
fun fullSignerTaskConfigNetMap(subzoneId: Long): SignerTaskConfigEntity {
    return SignerTaskConfigEntity(
            null, "signer-3",
            """
            type = "NETWORK_MAP"
            serviceLocation = [
                {
                    host = localhost
                    port = 5057
                    verbose = true
                    subZoneId = $subzoneId
                }
            ]
            plugin {
                pluginJar = "./jarPath.jar"
                pluginClass = "com.r3.cenm.DefaultSignerPlugin"
            }
            schedule = {
                interval = 5
            }
        """.trimIndent())
}

/**
 * Same shape as the network map task, but with type NETWORK_PARAMETERS, port 5058 and the name
 * signer-2.
 */
fun fullSignerTaskConfigNetParams(subzoneId: Long): SignerTaskConfigEntity {
    return SignerTaskConfigEntity(
            null, "signer-2",
            """
            type = "NETWORK_PARAMETERS"
            serviceLocation = [
                {
                    host = localhost
                    port = 5058
                    verbose = true
                    subZoneId = $subzoneId
                }
            ]
            plugin {
                pluginJar = "./jarPath.jar"
                pluginClass = "com.r3.cenm.DefaultSignerPlugin"
            }
            schedule = {
                interval = 5
            }
        """.trimIndent())
}

/**
 * Issuance task without a sub-zone id; it adds validDays to the common fields.
 */
@Suppress("MaxLineLength")
fun fullSignerTaskConfigIssuance(): SignerTaskConfigEntity {
    return SignerTaskConfigEntity(
            null, "signer-4",
            """
            type = "CSR"
            serviceLocation = [{
                host = localhost
                port = 5059
                verbose = true
            }]
            plugin {
                pluginJar = "./jarPath.jar"
                pluginClass = "com.r3.cenm.DefaultSignerPlugin"
            }
            schedule = {
                interval = 5
            }
            validDays = 1
        """.trimIndent())
}

/**
 * CRL task targeting port 5053, the same port main uses by default. It also sets a distribution
 * point and updatePeriod 10000.
 */
fun fullSignerTaskConfig(): SignerTaskConfigEntity {
    return SignerTaskConfigEntity(
            null, "signer-1",
            """
            type = "CRL"
            crlDistributionPoint = "http://example.net/crl"
            serviceLocation = [{
                host = localhost
                port = 5053
                verbose = true
            }]
            plugin {
                pluginJar = "./jarPath.jar"
                pluginClass = "com.r3.cenm.DefaultSignerPlugin"
            }
            updatePeriod = 10000
            schedule = {
                interval = 5
            }
        """.trimIndent())
}

/**
 * Minimal database config: a file-backed H2 database under ./persistence plus a user name and
 * password.
 */
fun dummyDatabaseConfig(): UserENMDBConfig {
    return UserENMDBConfig(
            "org.h2.Driver",
            "jdbc:h2:file:./persistence;DB_CLOSE_ON_EXIT=FALSE;LOCK_TIMEOUT=10000;WRITE_DELAY=0;" +
                    "AUTO_SERVER_PORT=0",
            "exampleuser", "examplepassword")
}

/**
 * Same H2 URL and credentials as the minimal config, plus transaction isolation, schema, driver
 * path and the extra properties below.
 */
fun fullUserENMDBConfig(): UserENMDBConfig {
    return UserENMDBConfig(
            "org.h2.Driver",
            "jdbc:h2:file:./persistence;DB_CLOSE_ON_EXIT=FALSE;LOCK_TIMEOUT=10000;WRITE_DELAY=0;" +
                    "AUTO_SERVER_PORT=0",
            "exampleuser", "examplepassword", true, true, null,
            TransactionIsolationLevel.READ_COMMITTED, "identity_manager",
            true, null, 10_000, "path/to/mssql-<EXAMPLE_JDBC_DRIVER>.jar",
            dummyDatabaseAdditionalProperties())
}

/**
 * Properties is a map of arbitrary objects, so the indexing setter stores the Int 1 as an Integer,
 * not as a string.
 */
fun dummyDatabaseAdditionalProperties(): Properties {
    val props = Properties()
    props["test1"] = "value1"
    props["test2"] = "value2"
    props["test3"] = 1
    return props
}

/**
 * Entity form of the full database config, with an empty list in place of the extra properties.
 */
fun fullDatabaseConfig(): DatabaseConfigEntity {
    return DatabaseConfigEntity(
            null, "org.h2.Driver",
            "jdbc:h2:file:./persistence;DB_CLOSE_ON_EXIT=FALSE;LOCK_TIMEOUT=10000;WRITE_DELAY=0;" +
                    "AUTO_SERVER_PORT=0",
            "exampleuser", "examplepassword",
            true, true,
            TransactionIsolationLevel.READ_COMMITTED, "identity_manager",
            true, 10_000,
            "path/to/mssql-<EXAMPLE_JDBC_DRIVER>.jar", mutableListOf())
}

/**
 * Only the given file name varies; the other fields stay null or false, so callers can build
 * distinct notaries from distinct names.
 */
fun fullNotaryConfig(file: String): NotaryConfigEntity {
    return NotaryConfigEntity(null, file, null, false)
}

/**
 * Whitelist with all three collections empty, for the minimal parameters.
 */
fun dummyWhitelistContractsConfig(): WhitelistContractsConfigEntity {
    return WhitelistContractsConfigEntity(null, mutableSetOf(), mutableSetOf(), mutableSetOf())
}

/**
 * Three jar names, three contract entries each with three attachment hashes, and two contract
 * names.
 */
fun fullWhitelistContractsConfig(): WhitelistContractsConfigEntity {
    return WhitelistContractsConfigEntity(
            null,
            mutableSetOf("cordapp1.jar", "cordapp2.jar", "cordapp3.jar"),
            mutableSetOf(
                    fullWhitelistContractConfig("class1"),
                    fullWhitelistContractConfig("class2"),
                    fullWhitelistContractConfig("class3")
            ),
            mutableSetOf("contract1", "contract2")
    )
}

/**
 * The hashes are SHA-256 of fixed strings, so every entry gets the same three hash strings on each
 * call.
 */
fun fullWhitelistContractConfig(className: String): WhitelistContractConfigEntity {
    return WhitelistContractConfigEntity(
            null,
            className,
            setOf(
                    SecureHash.sha256("attachment1").toString(),
                    SecureHash.sha256("attachment2").toString(),
                    SecureHash.sha256("attachment3").toString()
            )
    )
}

fun fullPackageOwnershipConfig(packageName: String): PackageOwnershipConfigEntity {
    // Every entry shares the key file and algorithm; only the package name differs.
    return PackageOwnershipConfigEntity(null, packageName, "publickey.pem", "RSA")
}

fun fullNetworkParametersUpdateConfig(): NetworkParametersUpdateConfigEntity {
    // The update time is one day after the moment of the call, so two calls never produce equal
    // values.
    return NetworkParametersUpdateConfigEntity(null, "description", Instant.now().plus(1.days))
}

/**
 * Issuance workflow built from user classes, with a default version validation and a plugin jar
 * path under ./plugins.
 */
fun fullIssuanceWorkflowConfig(alias: String): UserIMServiceConfig<RuntimeIMServiceConfig> {
    return UserIssuanceServiceConfig(
            10_000,
            UserVersionInfoValidationConfig(),
            UserCsrWorkflowConfig("com.r3.plugin", Paths.get("./plugins/workflowPluginExample.jar")),
            alias, fullUserSocketConfig(), false)
}

/**
 * The plugin settings text is parsed here into a Config object, whereas fullWorkflowConfig stores
 * the same text unparsed.
 */
fun fullRevocationWorkflowConfig(alias: String): UserIMServiceConfig<RuntimeIMServiceConfig> {
    return UserRevocationServiceConfig(
            UserCrrWorkflowConfig(
                    "com.r3.plugin",
                    Paths.get("./plugins/workflowPluginExample.jar"),
                    alias,
                    ConfigFactory.parseString(dummyPluginConfig())),
            10_000,
            listOf("example1.crl", "example2.crl", "example3.crl"),
            alias, fullUserSocketConfig())
}

/**
 * With no extra arguments this gives a revocation workflow on DEFAULT_SERVICE_PORT, as in
 * fullWorkflowConfig("a") producing a revocation workflow on port 10000.
 */
fun fullWorkflowConfig(alias: String, port: Int = DEFAULT_SERVICE_PORT, type: ConfigFileServiceType = ConfigFileServiceType.REVOCATION): WorkflowConfigEntity {
    @Suppress("MaxLineLength")
    return WorkflowConfigEntity(
            null, type, "com.r3.plugin",
            "./plugins/workflowPluginExample.jar",
            alias, fullSocketConfig(port), 10_000, 10_000, setOf("example1.crl", "example2.crl", "example3.crl"),
            dummyPluginConfig(), false)
}

/**
 * HOCON text with leading indentation, which the parser accepts, so it can be parsed as it is.
 */
fun dummyPluginConfig(): String {
    return """      address = "https://tracker.example/"
      projectCode = "CSR"
      username = "username"
      password = "password"
""" // this ends with newline
}

/**
 * User socket config; it has no host field, unlike the entity form below.
 */
fun fullUserSocketConfig(port: Int = DEFAULT_SERVICE_PORT): UserSocketConfig {
    return UserSocketConfig(
            port,
            true, true,
            fullUserSSLConfig())
}

/**
 * Entity socket config fixed to host localhost with the given port; 10_000 is its trailing numeric
 * setting.
 */
fun fullSocketConfig(port: Int = DEFAULT_SERVICE_PORT): SocketConfigEntity {
    return SocketConfigEntity(
            null, "localhost", port,
            true, true,
            fullSSLConfig(), 10_000)
}

/**
 * Combines the sample key store and trust store with the final flag set to true.
 */
fun fullUserSSLConfig(): UserSSLConfig {
    return UserSSLConfig(fullUserKeyStoreConfig(), fullUserTrustStoreConfig(), true)
}

/**
 * Entity counterpart of fullUserSSLConfig, built from the key store and trust store entities.
 */
fun fullSSLConfig(): SSLConfigEntity {
    return SSLConfigEntity(
            null, fullKeyStore(), fullTrustStore(), true)
}

/**
 * Location and password are sample values shared with the key store builders.
 */
fun fullUserTrustStoreConfig(): UserSSLTrustStoreConfig {
    return UserSSLTrustStoreConfig("examplelocation", "examplepassword", true)
}

fun fullTrustStore(): TrustStoreEntity {
    return TrustStoreEntity(null, "examplelocation", "examplepassword", true)
}

/**
 * Unlike the entity form, the user key store takes its own logging context named "ssl".
 */
fun fullUserKeyStoreConfig(): UserSSLKeyStoreConfig {
    return UserSSLKeyStoreConfig("examplelocation", "examplepassword", true, LoggingContext("ssl"), "examplekeypassword", "examplealias")
}

fun fullKeyStore(): KeyStoreEntity {
    return KeyStoreEntity(null, "examplelocation", "examplepassword", true, "examplekeypassword", "examplealias")
}

/**
 * Shell settings entity, filled with sample directory, user, password and port values.
 */
fun fullShellConfig(): ShellConfigEntity {
    return ShellConfigEntity(
            null, "exampledirectory", "exampleuser", "examplepassword", 1111, "exampledirectory", false)
}

/**
 * fullKeyStore is called three times, creating three separate entities with the same values. The
 * alias is non-null here, so the non-null assertion passes.
 */
fun fullUserLocalSignerConfig(): UserLocalSignerConfig {
    return UserLocalSignerConfig(
            fullKeyStore().toUserLocalKeyStoreConfig(),
            fullKeyStore().keyAlias!!, fullKeyStore().keyPassword,
            10_000, 10_000,
            URL("http://localhost"))
}

/**
 * Entity form of the local signer: it stores the key store entity and keeps the URL as a plain
 * string.
 */
fun fullLocalSignerConfig(): LocalSignerConfigEntity {
    return LocalSignerConfigEntity(
            null, fullKeyStore(),
            10_000, 10_000,
            "http://localhost")
}
