/*
 * Parses the zone service's command-line options with picocli, turns them into user config
 * objects, validates them, converts them to runtime configs and then builds and starts a
 * ZoneService. executeCommand sets up error reporting and checks option combinations first. It
 * then roots a ConfigContext at the working directory and builds the auth, admin listener, CENM
 * listener and database configs in that order. The optional TLS settings from getSSLConfig are
 * shared by both socket listeners. A missing option raises IllegalCommandLineArgument, which
 * executeCommand catches and logs instead of starting the service.
 */
package com.r3.enm.services.zone

import com.r3.corda.networkmanage.common.utils.BaseServiceCommand
import com.r3.corda.networkmanage.common.utils.IllegalCommandLineArgument
import com.r3.enm.logging.LoggingContext
import com.r3.enm.logging.errorReporting.CenmErrorContextProvider
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.ConfigFile
import com.r3.enm.nsconfig.runtime.RuntimeSocketConfig
import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig
import com.r3.enm.nsconfig.user.UserENMDBConfig
import com.r3.enm.nsconfig.user.UserRemoteAuthServiceConfig
import com.r3.enm.nsconfig.user.UserSSLConfig
import com.r3.enm.nsconfig.user.UserSSLKeyStoreConfig
import com.r3.enm.nsconfig.user.UserSSLTrustStoreConfig
import com.r3.enm.nsconfig.user.UserSocketConfig
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.util.Properties
import kotlin.concurrent.thread
import picocli.CommandLine

@CommandLine.Command(
    name = "zone",
    description = [ "Run Zone service. Please consult the docs at [docs.corda.net] for more information." ],
    header = [ "\n@|bold,underline Running Zone service|@" ])
/**
 * The logging context defaults to one named "zone-service". The same ctx feeds error reporting,
 * config error reporting, the TLS key store's sub-context and the ZoneService itself.
 */
class RunZoneCommand(override val ctx: LoggingContext = LoggingContext("zone-service")) : BaseServiceCommand("Zone", "running zone") {
    // Service config
    @CommandLine.Option(names = ["--enm-listener-port"], required = true, description = ["Listening port for CENM services"])
    var enmListenerPort: Int = 0

    /**
     * This one flag sets reconnect for both the CENM listener and the admin listener. The auth
     * service connection always reconnects, whatever this flag says.
     */
    @CommandLine.Option(names = ["--enm-reconnect"], required = false, description = ["Whether to reconnect failed connections"])
    private var enmReconnect: Boolean = true

    // TLS config
    @CommandLine.Option(names = ["--tls"], required = false, description = ["Whether to use TLS for connections to CENM services"])
    private var useSSL: Boolean = false

    @CommandLine.Option(names = ["--tls-keystore"], required = false, description = ["The TLS keystore path"])
    private var keyStore: String? = null

    /**
     * This value is used as both the key store password and the key password, so the key must
     * share the store's password.
     */
    @CommandLine.Option(names = ["--tls-keystore-password"], required = false, description = ["The TLS keystore password"])
    private var keyStorePass: String? = null

    @CommandLine.Option(names = ["--tls-truststore"], required = false, description = ["The TLS truststore path"])
    private var trustStore: String? = null

    @CommandLine.Option(names = ["--tls-truststore-password"], required = false, description = ["The TLS truststore password"])
    private var trustStorePass: String? = null

    // DB Config
    @CommandLine.Option(names = ["--run-migration"], required = false, description = ["Whether to enable schema migration on the database (false by default)"])
    private var runMigration = false

    /**
     * Both this and runMigration are passed to UserENMDBConfig side by side. Setting
     * --run-migration does not turn this one off.
     */
    @CommandLine.Option(names = ["--init-schema"], required = false, description = ["Deprecated, use run-migration instead. Whether to initiate the schema in the database (true by default)"])
    @Deprecated(message = "Deprecated, use run-migration instead. ")
    private var initialiseSchema = true

    @CommandLine.Option(names = ["--jdbc-driver"], required = false, description = ["Path to the jar file containing the specific JDBC driver"])
    private var jdbcDriver: String? = null

    @CommandLine.Option(names = ["--driver-class-name"], required = true, description = ["Driver name for the database"])
    private lateinit var driverClassName: String

    @CommandLine.Option(names = ["--url"], required = true, description = ["URL of the database"])
    private lateinit var databaseURL: String

    @CommandLine.Option(names = ["--user"], required = true, description = ["User for the database"])
    private lateinit var databaseUser: String

    @CommandLine.Option(names = ["--password"], required = true, description = ["Password for the database"])
    private lateinit var databasePassword: String

    /**
     * When set, getDatabaseConfig turns this into a connectionInitSql property. When absent, no
     * extra properties are passed.
     */
    @CommandLine.Option(names = ["--current-schema"], required = false, description = ["Alters session's current schema for the database, only taken into account for OracleDB. Use when the schema name differs from the user name."])
    private var currentSchema: String? = null

    //Admin Listener config
    @CommandLine.Option(names = ["--admin-listener-port"], required = true, description = ["Listening port number for Admin RPC"])
    private var adminListenerPort: Int = 0

    // AuthService config
    @CommandLine.Option(names = ["--disable-authentication"], required = false, description = ["Whether to disable authentication and authorisation"])
    private var disableAuthentication = false

    /**
     * These four options and --auth-issuer start as null. validateCommandLineFlags rejects any
     * that are still null unless --disable-authentication is set.
     */
    @CommandLine.Option(names = ["--auth-host"], required = false, description = ["Hostname of the authentication service. Required unless authentication is disabled."])
    private var authHost: String? = null

    @CommandLine.Option(names = ["--auth-port"], required = false, description = ["Port number of the authentication service. Required unless authentication is disabled."])
    private var authPort: Int? = null

    @CommandLine.Option(names = ["--auth-trust-store-location"], required = false, description = ["Location of the authentication service trust root keystore. Required unless authentication is disabled."])
    private var authTsLocation: String? = null

    @CommandLine.Option(names = ["--auth-trust-store-password"], required = false, description = ["Password for the authentication service trust root keystore. Required unless authentication is disabled."])
    private var authTsPassword: String? = null

    @CommandLine.Option(names = ["--auth-issuer"], required = false, description = ["The issuer refers to the \"iss\" claim in the JWT and needs to be set to the same value as in the Auth service's configuration. Required unless authentication is disabled."])
    private var authIssuer: String? = null

    /**
     * The default is the library's default leeway expressed in seconds. getUserRemoteAuthConfig
     * converts it back to a Duration, and an explicit null would give a null leeway.
     */
    @CommandLine.Option(names = ["--auth-leeway"], required = false, description = ["Leeway in seconds, which is the amount of time allowed when checking JWT issuance and expiration times."])
    private var authLeeway: Long? = UserRemoteAuthServiceConfig.DEFAULT_LEEWAY.seconds

    /**
     * When omitted, executeCommand uses Paths.get(""), an empty relative path that resolves
     * against the process's current directory.
     */
    @CommandLine.Option(names = ["--working-dir"], required = false, description = ["Working directory for the service to save and look for files"])
    var workingDirectory: Path? = null

    override fun executeCommand(commandLine: CommandLine) {
        // This is set up before any validation or config building, so reporting is in place for
        // every later step.
        CenmErrorContextProvider.initialiseErrorReporting(ctx)
        try {
            // This must run before getUserRemoteAuthConfig, whose !! on the trust store fields
            // relies on these checks having passed.
            validateCommandLineFlags()
            // Init process
            val configContext = ConfigContext(workingDirectory ?: Paths.get(""))
            // AuthInit
            val userRemoteAuthConfig = getUserRemoteAuthConfig()
            // validate collects problems in the wrapped config, and exitAndReportOnError reports
            // them through ctx before .config is read.
            userRemoteAuthConfig.validate(configContext)
            userRemoteAuthConfig.exitAndReportOnError(ctx)
            val remoteAuthServiceConfig = userRemoteAuthConfig.config
            // Admin config init
            val sslConfig = getSSLConfig()
            // The admin listener goes through the same ConfigFile validate-and-report path as
            // auth. The CENM listener on the next call is instead validated inline in
            // getENMListenerConfig.
            val adminRuntimeConfig = getAdminListenerConfig(configContext, sslConfig).apply {
                this.validate(configContext)
                this.exitAndReportOnError(ctx)
            }.config.toRuntimeConfig(configContext)
            val enmListenerConfig = getENMListenerConfig(configContext, sslConfig)

            // Service init
            val zoneService = ZoneService(
                getDatabaseConfig(configContext),
                enmListenerConfig,
                adminRuntimeConfig,
                remoteAuthServiceConfig,
                remoteAuthServiceConfig.toDefaultRuntimeConfig(configContext),
                ctx).also {
                // The hook thread is created unstarted because the JVM starts registered hooks
                // itself at shutdown. It closes the ZoneService built here.
                Runtime.getRuntime().addShutdownHook(
                    thread(start = false, name = "ShutdownHook") {
                        it.close()
                    }
                )
            }
            // start runs only after every config has been built, so a bad option never leaves a
            // half-started service.
            zoneService.start()
        } catch (e : IllegalCommandLineArgument) {
            // Only IllegalCommandLineArgument is caught. Its message goes to both the ops and
            // console loggers and the command returns without starting anything, while other
            // exceptions propagate.
            opsLogger.error(e.message)
            consoleLogger.error(e.message)
        }
    }

    /**
     * getSSLConfig is called only for the exceptions it throws, and its result is discarded. The
     * auth checks then run in a fixed order and the first missing value wins. For example, giving
     * only --auth-host reports the missing trust store location first.
     */
    override fun validateCommandLineFlags() {
        getSSLConfig()
        if (!disableAuthentication) {
            if (authTsLocation == null) {
                throw IllegalCommandLineArgument("Service is configured to use authentication. Please specify a trustStore using the [--auth-trust-store-location] argument")
            }
            if (authTsPassword == null) {
                throw IllegalCommandLineArgument("Service is configured to use authentication. Please specify a trustStore password using the [--auth-trust-store-password] argument")
            }
            if (authHost == null) {
                throw IllegalCommandLineArgument("Service is configured to use authentication. Please specify a authentication service hostname using the [--auth-host] argument")
            }
            if (authPort == null) {
                throw IllegalCommandLineArgument("Service is configured to use authentication. Please specify a authentication service port using the [--auth-port] argument")
            }
            if (authIssuer == null) {
                throw IllegalCommandLineArgument("Service is configured to use authentication. Please specify a authentication token issuer using the [--auth-issuer] argument")
            }
        }
    }

    private fun getDatabaseConfig(configContext: ConfigContext) : RuntimeENMDBConfig {
        // For example, --current-schema FOO yields the single property connectionInitSql = "alter
        // session set current_schema=FOO".
        val props: Properties? = currentSchema?.let { currentSchema ->
            Properties().apply {
                put("connectionInitSql", "alter session set current_schema=$currentSchema")
            }
        }
        // The database options are validated against the context and then converted. Unlike auth
        // and admin, they are not wrapped in ConfigFile.
        return UserENMDBConfig(
            driverClassName,
            databaseURL,
            databaseUser,
            databasePassword,
            runMigration,
            initialiseSchema,
            jdbcDriver = jdbcDriver,
            properties = props
        ).apply { validate(context = configContext) }
            .toRuntimeConfig(configContext)
    }

    /**
     * This listener uses --enm-listener-port together with the shared reconnect flag and TLS
     * config.
     */
    private fun getENMListenerConfig(configContext: ConfigContext, sslConfig: UserSSLConfig?) : RuntimeSocketConfig {
        return UserSocketConfig(enmListenerPort, reconnect = enmReconnect, ssl = sslConfig)
            .apply { validate(context = configContext) }
            .toRuntimeConfig(configContext)
    }

    /**
     * The store settings are checked in argument order, and each missing value throws with the
     * option name to supply. keyStorePass!! cannot fail here because the elvis on the previous
     * argument already threw when it was null.
     */
    private fun getSSLConfig() : UserSSLConfig? {
        return if (useSSL) {
            UserSSLConfig(
                UserSSLKeyStoreConfig(
                    keyStore ?: throw IllegalCommandLineArgument("Service is configured to use TLS. Please specify a key store path using the [--tls-keystore] argument"),
                    keyStorePass ?: throw IllegalCommandLineArgument("Service is configured to use TLS. Please specify a key store password using the [--tls-keystore-password] argument"),
                    validate = true,
                    ctx = ctx.subContext("ssl"),
                    keyPassword = keyStorePass!!,
                    keyAlias = null
                ),
                UserSSLTrustStoreConfig(
                    trustStore ?: throw IllegalCommandLineArgument("Service is configured to use TLS. Please specify a trust store path using the [--tls-truststore] argument"),
                    trustStorePass ?: throw IllegalCommandLineArgument("Service is configured to use TLS. Please specify a trust store password using the [--tls-truststore-password] argument"),
                    validate = true
                ),
                true)
        } else {
            // No TLS means both listeners get a null ssl config.
            null
        }
    }

    /**
     * This differs from the CENM listener only in its port. It is returned unvalidated inside a
     * ConfigFile, and executeCommand does the validation.
     */
    private fun getAdminListenerConfig(configContext: ConfigContext, sslConfig: UserSSLConfig?) : ConfigFile<UserSocketConfig> {
        return ConfigFile(UserSocketConfig(adminListenerPort, reconnect = enmReconnect, ssl = sslConfig))
    }

    /**
     * When authentication is disabled, the library's disabled config is used and every --auth-*
     * option is ignored. Otherwise disableAuthentication is always false in this branch. The trust
     * store is built with validate = false, unlike the TLS stores. The !! calls are only safe
     * after validateCommandLineFlags.
     */
    private fun getUserRemoteAuthConfig() : ConfigFile<UserRemoteAuthServiceConfig> {
        return ConfigFile(if (disableAuthentication) {
            UserRemoteAuthServiceConfig.disableAuthentication()
        } else {
            UserRemoteAuthServiceConfig(
                disableAuthentication = disableAuthentication,
                host = authHost,
                port = authPort,
                verbose = verbose,
                reconnect = true,
                trustStore = UserSSLTrustStoreConfig(
                    location = authTsLocation!!,
                    password = authTsPassword!!,
                    validate = false
                ),
                issuer = authIssuer,
                leeway = authLeeway?.let { Duration.ofSeconds(it) }
            )
        })
    }
}
