/*
 * Parses the command-line options for a process that supervises one managed service, checks them,
 * builds the TLS and network-root trust configurations they describe, and starts an AngelService
 * with them. picocli fills the annotated fields before executeCommand runs. executeCommand calls
 * validateCommandLineFlags first, so the builders can later assume their values are present. The
 * TLS config is built only when --tls is set, and the trust root config only for NETWORK_MAP. A
 * shutdown hook closes the service when the JVM exits.
 */
package com.r3.enm.services.angel

import com.r3.corda.networkmanage.common.utils.BaseServiceCommand
import com.r3.corda.networkmanage.common.utils.IllegalCommandLineArgument
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.logging.errorReporting.CenmErrorContextProvider
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.ConfigFile
import com.r3.enm.nsconfig.IgnoreRuntimeValidation
import com.r3.enm.nsconfig.user.UserSSLConfig
import com.r3.enm.nsconfig.user.UserSSLKeyStoreConfig
import com.r3.enm.nsconfig.user.UserSSLTrustStoreConfig
import com.r3.enm.nsconfig.user.UserTrustRootConfig
import com.r3.enm.servicesapi.zone.ManagedServiceType
import com.r3.libs.obfuscator.ObfuscationOptions
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.concurrent.thread
import picocli.CommandLine

/**
 * The logging context defaults to one named "angel-service". It is shared with error reporting,
 * the TLS key store sub-context and the AngelService itself.
 */
class RunAngelCommand(override val ctx : LoggingContext = LoggingContext("angel-service")) : BaseServiceCommand("Angel Service", "Angel Service"), ENMLoggable {

    @CommandLine.Option(names = ["--webservice-host"], description = ["The IP address for the Angel webservice to bind to"], required = false)
    private var webServiceHost: String = "::"

    @CommandLine.Option(names = ["--webservice-port"], description = ["The port for the Angel web service to run. Must be specified for the web service to be started."], required = false)
    private var webServicePort: Int? = null

    @CommandLine.Option(names = ["--zone-host"], description = ["The host or IP address of the Zone Service"], required = true)
    private lateinit var zoneServiceHost: String

    @CommandLine.Option(names = ["--zone-port"], description = ["The port number of the Zone Service"], required = true)
    private var zoneServicePort: Int = 0

    @CommandLine.Option(names = ["--token"], description = ["Authentication token"], required = true)
    private lateinit var authToken: String

    @CommandLine.Option(names = ["--polling-interval"], description = ["Time (in seconds) to wait before polling the Zone Service"], required = false)
    private var pollingTimeSeconds: Long = 60

    @CommandLine.Option(names = ["--service"], description = ["The name of the service being managed. Available options are: IDENTITY_MANAGER, NETWORK_MAP, SIGNER"], required = true)
    private lateinit var service: String

    @CommandLine.Option(names = ["--jar-name"], description = ["The name of the service jar."], required = false)
    private var jarName: String? = null

    @CommandLine.Option(names = ["--network-truststore"], description = ["The path of the network truststore."], required = false)
    private var networkTruststorePath: String? = null

    @CommandLine.Option(names = ["--network-parameters-file"], description = ["The path of the network parameters file. Only used for Network Map service. Defaults to \"network-parameters.conf\" if not specified."], required = false)
    private var networkParametersFile: String? = null

    @CommandLine.Option(names = ["--truststore-password"], description = ["The password for the truststore file."], required = false)
    private var networkTruststorePassword: String? = null

    @CommandLine.Option(names = ["--root-alias"], description = ["The root alias."], required = false)
    private var rootAlias: String? = null

    @CommandLine.Option(names = ["--working-dir"], description = ["Working directory for the service to save and look for files"], required = false)
    private var workingDirectory: Path? = null

    @CommandLine.Mixin
    private lateinit var obfuscationOptions: ObfuscationOptions

    @CommandLine.Option(names = ["--tls"], description = ["Whether to use TLS for connections to CENM services"], required = false)
    private var useSSL: Boolean = false

    @CommandLine.Option(names = ["--tls-keystore"], description = ["The TLS keystore path"], required = false)
    private var keyStore: String? = null

    @CommandLine.Option(names = ["--tls-keystore-password"], description = ["The TLS keystore password"], required = false)
    private var keyStorePass: String? = null

    @CommandLine.Option(names = ["--tls-truststore"], description = ["The TLS truststore path"], required = false)
    private var trustStore: String? = null

    @CommandLine.Option(names = ["--tls-truststore-password"], description = ["The TLS truststore password"], required = false)
    private var trustStorePass: String? = null

    companion object {
        /**
         * Passed as the validate flag to every store config built in this class.
         */
        const val SSL_VALIDATE = true
    }

    override fun executeCommand(commandLine: CommandLine) {

        // Error reporting is initialised before anything else, so that later failures can be
        // reported through ctx.
        CenmErrorContextProvider.initialiseErrorReporting(ctx)

        validateCommandLineFlags()

        // For example, "--service SIGNER" parses. "--service signer" fails, and the message is
        // logged to both the ops and console loggers before being rethrown as
        // IllegalCommandLineArgument.
        val managedService = try {
            ManagedServiceType.valueOf(service)
        } catch (e: IllegalArgumentException) {
            val message = "Could not parse managed service name: ${e.message}"
            opsLogger.error(message)
            consoleLogger.error(message)
            throw IllegalCommandLineArgument(message)
        }

        // The default is written back to the field, so the jarName!! passed to AngelService cannot
        // fail.
        jarName = jarName ?: managedService.defaultJarName()

        val effectiveWorkingDirectory = workingDirectory ?: Paths.get("")

        // The same context is used by both config builders and by AngelService, so all of them see
        // one working directory.
        val configContext = ConfigContext(
            effectiveWorkingDirectory,
            ignoreRuntimeValidation = IgnoreRuntimeValidation(
                true,
                listOf("location")
            )
        )

        val sslConfig = if(useSSL) {
            // validate runs before exitAndReportOnError, which gets ctx for reporting. Only after
            // both is the user config turned into its runtime form.
            buildSslConfig().also {
                it.validate(configContext)
                it.exitAndReportOnError(ctx)
            }.config.toDefaultRuntimeConfig(configContext)
        } else { null }

        // Only NETWORK_MAP gets a trust root config. For every other service type, AngelService
        // receives null.
        val networkMapRootTrustStoreConfig  = when(managedService) {
            ManagedServiceType.NETWORK_MAP -> {
                buildNetworkRootTrustStore().also {
                    it.validate(configContext)
                    it.exitAndReportOnError(ctx)
                }.config.toDefaultRuntimeConfig(configContext)
            }
            else -> null
        }

        val service = AngelService(
            managedService = managedService,
            jarName = jarName!!,
            webServiceHost = webServiceHost,
            webServicePort = webServicePort,
            zoneServiceHost = zoneServiceHost,
            zoneServicePort = zoneServicePort,
            authToken = authToken,
            pollingTime = pollingTimeSeconds,
            trustRootConfig = networkMapRootTrustStoreConfig,
            configContext = configContext,
            obfuscationOptions = obfuscationOptions,
            sslConfig = sslConfig,
            networkParametersFile = networkParametersFile,
            _ctx = ctx
        )

        // The thread is created unstarted because Runtime.addShutdownHook rejects a thread that
        // has already been started. The JVM starts it on exit, and it closes the service.
        Runtime.getRuntime().addShutdownHook(thread(start = false, name = "ShutdownHook") {
            service.close()
        })

        // The hook is registered before start, so close is also attempted if the JVM begins
        // shutting down while the service is starting.
        service.start()
    }

    /**
     * The !! operators rely on validateCommandLineFlags having rejected null stores and passwords
     * when --tls is set. The key password reuses the key store password, and no key alias is
     * chosen.
     */
    private fun buildSslConfig() : ConfigFile<UserSSLConfig> {
        return ConfigFile(
            UserSSLConfig(
                keyStore = UserSSLKeyStoreConfig(
                    location = keyStore!!,
                    password = keyStorePass!!,
                    validate = SSL_VALIDATE,
                    ctx = ctx.subContext("ssl"),
                    keyPassword = keyStorePass!!,
                    keyAlias = null
                ),
                trustStore = UserSSLTrustStoreConfig(
                    location = trustStore!!,
                    password = trustStorePass!!,
                    validate = SSL_VALIDATE
                ),
                validate = SSL_VALIDATE
            )
        )
    }

    private fun buildNetworkRootTrustStore() : ConfigFile<UserTrustRootConfig> {
        // These null checks repeat what validateCommandLineFlags already enforces for NETWORK_MAP.
        // That earlier check also rejects empty strings, whereas these only reject null.
        val effectiveNetworkTruststorePath = networkTruststorePath ?: throw IllegalCommandLineArgument("Network root trust store must be specified")
        val effectiveNetworkTruststorePassword = networkTruststorePassword ?: throw IllegalCommandLineArgument("Network root trust password must be specified")
        val effectiveRootAlias = rootAlias ?: throw IllegalCommandLineArgument("Network root trust alias must be specified")

        return ConfigFile(
            UserTrustRootConfig(
                path = effectiveNetworkTruststorePath,
                pass = effectiveNetworkTruststorePassword,
                alias = effectiveRootAlias,
                validate = SSL_VALIDATE
            )
        )
    }

    /**
     * Checks option combinations that picocli's per-option required flag cannot express. The
     * checks run in a fixed order, so only the first failure is reported. For example, --tls with
     * a key store but no trust store fails on the trust store message, even if both passwords are
     * also missing.
     */
    override fun validateCommandLineFlags() {
        if (useSSL) {
            if (keyStore == null) {
                throw IllegalCommandLineArgument("Service is started with TLS. Please specify a key store using the [--tls-keystore] argument")
            }
            if (trustStore == null) {
                throw IllegalCommandLineArgument("Service is started with TLS. Please specify a trust store using the [--tls-truststore] argument")
            }
            if (keyStorePass == null) {
                throw IllegalCommandLineArgument("Service is started with TLS. Please specify a key store password using the [--tls-keystore-password] argument")
            }
            if (trustStorePass == null) {
                throw IllegalCommandLineArgument("Service is started with TLS. Please specify a trust store password using the [--tls-truststore-password] argument")
            }
        }

        // This compares the raw option string before it is parsed into the enum, so only the exact
        // text "NETWORK_MAP" triggers the trust store requirement.
        if (service == ManagedServiceType.NETWORK_MAP.name) {
            if (networkTruststorePath.isNullOrEmpty() || networkTruststorePassword.isNullOrEmpty() || rootAlias.isNullOrEmpty()) {
                throw IllegalCommandLineArgument("Managed service is Network Map. Please specify the path to the network root " +
                    "truststore file, its password and the root alias using --network-truststore, --truststore-password and --root-alias arguments")
            }
        }
    }
}
