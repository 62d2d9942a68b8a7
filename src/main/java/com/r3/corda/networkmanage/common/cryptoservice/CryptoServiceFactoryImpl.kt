/*
 * Builds the signing back end (a CryptoService) for a runtime signing key config. The config is
 * either a local key store or one of several hardware or cloud security modules. The optional
 * first step is make: it puts the vendor jars and native libraries where the current thread can
 * find them, before any provider is created. After that, create picks a builder method by config
 * type, and each builder wires the vendor's JCA provider to a KeyStore or provider config.
 */
package com.r3.corda.networkmanage.common.cryptoservice

import CryptoServerCXI.CryptoServerCXI.KeyAttributes

import CryptoServerJCE.CryptoServerProvider

import com.cavium.provider.CaviumProvider
import com.r3.corda.networkmanage.common.cryptoservice.authentication.AuthenticationCredentials
import com.r3.corda.networkmanage.common.cryptoservice.azurekeyvault.AzureKeyVaultCryptoService
import com.r3.corda.networkmanage.common.cryptoservice.bouncycastle.BCCryptoService
import com.r3.corda.networkmanage.common.cryptoservice.cloudhsm.AmazonCloudHsmCryptoService
import com.r3.corda.networkmanage.common.cryptoservice.gemalto.GemaltoLunaCryptoService
import com.r3.corda.networkmanage.common.cryptoservice.keygeneration.KeyConfig
import com.r3.corda.networkmanage.common.cryptoservice.securosys.SecurosysPrimusXCryptoService
import com.r3.corda.networkmanage.common.cryptoservice.utimaco.UtimacoCryptoService
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeAzureKeyVaultHsmSigningKeyConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeCloudHsmSigningKeyConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeGemaltoHsmSigningKeyConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeLocalSigningKeyConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSecurosysHsmSigningKeyConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningKeyConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeUtimacoHsmSigningKeyConfig
import com.r3.enm.nsconfig.user.signingservice.AzureKeyStoreProtection
import com.safenetinc.luna.provider.LunaProvider
import com.securosys.primus.jce.PrimusProvider

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.Security

import kotlin.reflect.full.memberProperties

import net.corda.nodeapi.internal.config.CertificateStore
import net.corda.nodeapi.internal.crypto.X509KeyStore

/**
 * Holds no state except the logging context, so each create call builds a fresh provider and
 * service.
 */
class CryptoServiceFactoryImpl(override val ctx: LoggingContext) : CryptoServiceFactory {

    companion object {
        fun make(hsmJars: List<URL>, hsmSharedLibraries: List<Path>, ctx: LoggingContext): CryptoServiceFactoryImpl {
            // Jars and native libraries must be in place before any provider class is touched. Any
            // failure is rethrown as a CryptoServiceException carrying only the original message.
            try {
                addJarsAndSharedLibraries(hsmJars, hsmSharedLibraries)
                // Only reached once the class loader swap, if any, has finished.
                return CryptoServiceFactoryImpl(ctx)
            } catch (e: Exception) {
                // Only Exception subclasses are wrapped here; Errors thrown while loading
                // propagate unchanged.
                throw CryptoServiceException("An exception occurred whilst trying to load third party HSM libraries: ${e.message}")
            }
        }

        private fun addJarsAndSharedLibraries(jarUrls: List<URL>, sharedLibraryPaths: List<Path>) {
            // With nothing to add, the thread's context class loader is left as it was.
            if (jarUrls.isEmpty() && sharedLibraryPaths.isEmpty()) return
            // Since JDK 9 the system class loader takes no jars at run time and the native library
            // search path is fixed at start-up. So the jars get a class loader of their own, which
            // also finds native libraries in the given directories, and it becomes the context
            // class loader of this thread and of the threads started from it later. Classes named
            // directly in this file, such as the providers below, still come from the class path.
            val libraryDirectories = sharedLibraryPaths.map { it.toAbsolutePath() }
            // The parent is this class's own loader, and URLClassLoader asks its parent first, so
            // a class found on the normal class path wins over the same class in an added jar.
            Thread.currentThread().contextClassLoader = object : URLClassLoader(jarUrls.toTypedArray(), CryptoServiceFactoryImpl::class.java.classLoader) {
                // For libname "cxi", System.mapLibraryName gives e.g. "libcxi.so" on Linux; the
                // directories are tried in list order and the first holding that file wins, while
                // null lets the JVM fall back to its default library path.
                override fun findLibrary(libname: String): String? =
                        libraryDirectories.map { it.resolve(System.mapLibraryName(libname)) }.firstOrNull { Files.exists(it) }?.toString()
            }
        }
    }

    /**
     * Each branch reads the connection and key settings from its config subtype and hands them to
     * the matching create method, so a new back end needs both a branch here and a builder below.
     */
    override fun create(config: RuntimeSigningKeyConfig): CryptoService<out AuthenticationCredentials, out KeyConfig> {
        return when (config) {
            is RuntimeLocalSigningKeyConfig -> {
                createBCCryptoService(
                        keyStore = config.keyStore.load(),
                        keyStorePassword = config.keyStore.password(),
                        keyPassword = config.password())
            }
            is RuntimeUtimacoHsmSigningKeyConfig -> {
                createUtimacoCryptoService(
                        host = config.keyStore.host(),
                        port = config.keyStore.port().toInt(),
                        keyGroup = config.group(),
                        keySpecifier = config.specifier().toInt(),
                        authThreshold = config.authThreshold().toInt())
            }
            is RuntimeGemaltoHsmSigningKeyConfig -> createGemaltoLunaCryptoService()
            is RuntimeSecurosysHsmSigningKeyConfig -> {
                createSecurosysCryptoService(
                        host = config.keyStore.host(),
                        port = config.keyStore.port().toInt())
            }
            is RuntimeAzureKeyVaultHsmSigningKeyConfig -> {
                createAzureKeyVaultCryptoService(
                        keyVaultUrl = config.keyStore.keyVaultUrl(),
                        protection = config.keyStore.protection())
            }
            is RuntimeCloudHsmSigningKeyConfig -> createCloudHsmCryptoService(config.certificateStore.load())
        // Of course, if we add more types of RuntimeSigningKeyConfig, this will still compile, but we will get a nasty runtime error
            else -> throw IllegalStateException("Unknown runtime signing key config type. Must be either a HSM or Local signing key.")
        }
    }

    // Pure file based
    fun createBCCryptoService(
            keyStore: X509KeyStore,
            keyStorePassword: String,
            keyPassword: String
    ): BCCryptoService = BCCryptoService(CertificateStore.of(keyStore, keyStorePassword, keyPassword))

    fun createUtimacoCryptoService(host: String,
                                   port: Int,
                                   keyGroup: String,
                                   keySpecifier: Int,
                                   authThreshold: Int): UtimacoCryptoService {
        // For host "hsm1" and port 288 the IP value becomes "288@hsm1 288@hsm1": the same address
        // written twice, separated by a space.
        val cryptoConfig = UtimacoCryptoService.CryptoServerProviderConfig(IP = "$port@$host $port@$host",
                KP_group = keyGroup,
                KP_specifier = keySpecifier)
        val cryptoServerProvider: CryptoServerProvider = createUtimacoProvider(cryptoConfig)
        // The key template takes the same group and specifier values that were given to the
        // provider config.
        val keyTemplate = KeyAttributes().apply {
            algo = 4
            group = keyGroup
            specifier = keySpecifier
        }
        // authThreshold is passed through unchanged to the service.
        return UtimacoCryptoService(cryptoServerProvider, keyTemplate, authThreshold)
    }

    fun createGemaltoLunaCryptoService(): GemaltoLunaCryptoService {
        val provider = LunaProvider.getInstance()
        // The provider object is passed directly, so the "Luna" key store is found without
        // registering the provider in Security.
        val keyStore = KeyStore.getInstance("Luna", provider)
        return GemaltoLunaCryptoService(keyStore, provider)
    }

    fun createSecurosysCryptoService(host: String, port: Int): SecurosysPrimusXCryptoService {
        val provider = PrimusProvider()
        // As with Luna, the Primus provider is bound directly and not registered globally; host
        // and port go to the service, not the provider.
        val keyStore = KeyStore.getInstance("Primus", provider)
        return SecurosysPrimusXCryptoService(keyStore, provider, host, port)
    }

    fun createAzureKeyVaultCryptoService(keyVaultUrl: String,
                                         protection: AzureKeyStoreProtection): AzureKeyVaultCryptoService {
        return AzureKeyVaultCryptoService(keyVaultUrl, protection)
    }

    fun createCloudHsmCryptoService(certificateStore: X509KeyStore): AmazonCloudHsmCryptoService {
        val provider = CaviumProvider()
        // Unlike the other builders, this registers the provider process-wide;
        // Security.addProvider returns -1 and adds nothing if a provider with the same name is
        // already installed.
        Security.addProvider(provider)
        // With no provider argument, the registered providers are searched in preference order for
        // the "CloudHSM" type.
        val keyStore = KeyStore.getInstance("CloudHSM")
        // A KeyStore must be loaded before use; null stream and password initialise it empty
        // rather than reading from a file.
        keyStore.load(null, null)
        return AmazonCloudHsmCryptoService(keyStore, provider, certificateStore)
    }

    /**
     * Builds the Utimaco provider from a config stream holding one "name = value" line per config property.
     */
    private fun createUtimacoProvider(config: UtimacoCryptoService.CryptoServerProviderConfig): CryptoServerProvider {
        val configBuffer = ByteArrayOutputStream()
        val writer = configBuffer.writer()
        // Each property becomes one line, e.g. "KP_group = mygroup", with the value written via
        // its toString.
        UtimacoCryptoService.CryptoServerProviderConfig::class.memberProperties.forEach {
            writer.write("${it.name} = ${it.get(config)}\n")
        }
        // Closing flushes the writer's buffered characters into configBuffer; skipping it could
        // leave the bytes read below incomplete.
        writer.close()
        // Kotlin's writer() encodes as UTF-8, so the provider reads UTF-8 bytes.
        val configInputStream = ByteArrayInputStream(configBuffer.toByteArray())
        return CryptoServerProvider(configInputStream)
    }
}
