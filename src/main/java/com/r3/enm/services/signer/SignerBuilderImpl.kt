/*
 * Builds a Signer for each supported kind of configured signing key. build creates a crypto
 * service from the key config through the factory and loads the certificate store using the parent
 * service config. It then wraps the crypto service in a CryptoServiceAuthenticator chosen by the
 * config's concrete type. Finally it hands that authenticator, the key alias and an optional
 * certificate chain to SignerImpl. Only local keys have their certificate chain read at build
 * time; every other key type passes null.
 */
package com.r3.enm.services.signer

import com.r3.corda.networkmanage.common.cryptoservice.CryptoServiceFactoryImpl
import com.r3.corda.networkmanage.common.cryptoservice.authentication.AzureKeyVaultCredentialsTransformer
import com.r3.corda.networkmanage.common.cryptoservice.authentication.BCCredentialsTransformer
import com.r3.corda.networkmanage.common.cryptoservice.authentication.CloudHsmCredentialsTransformer
import com.r3.corda.networkmanage.common.cryptoservice.authentication.GemaltoCredentialsTransformer
import com.r3.corda.networkmanage.common.cryptoservice.authentication.SecurosysCredentialsTransformer
import com.r3.corda.networkmanage.common.cryptoservice.authentication.UtimacoCredentialsTransformer
import com.r3.corda.networkmanage.common.cryptoservice.azurekeyvault.AzureKeyVaultCryptoService
import com.r3.corda.networkmanage.common.cryptoservice.bouncycastle.BCCryptoService
import com.r3.corda.networkmanage.common.cryptoservice.cloudhsm.AmazonCloudHsmCryptoService
import com.r3.corda.networkmanage.common.cryptoservice.gemalto.GemaltoLunaCryptoService
import com.r3.corda.networkmanage.common.cryptoservice.securosys.SecurosysPrimusXCryptoService
import com.r3.corda.networkmanage.common.cryptoservice.utimaco.UtimacoCryptoService
import com.r3.corda.networkmanage.common.hsm.authentication.CryptoServiceAuthenticator
import com.r3.corda.networkmanage.common.hsm.signer.SignerImpl
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeAzureKeyVaultHsmSigningKeyConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeCloudHsmSigningKeyConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeGemaltoHsmSigningKeyConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeLocalSigningKeyConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSecurosysHsmSigningKeyConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningKeyConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningServiceConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeUtimacoHsmSigningKeyConfig
import java.security.cert.X509Certificate

class SignerBuilderImpl(private val parentConfig: RuntimeSigningServiceConfig, private val cryptoServiceFactory: CryptoServiceFactoryImpl, override val ctx: LoggingContext) : SignerBuilder {
    override fun build(keyConfig: RuntimeSigningKeyConfig): Signer {
        // Each branch below casts this result to the service type matching the config, so a
        // factory returning another type fails with ClassCastException.
        val cryptoService = cryptoServiceFactory.create(keyConfig)
        val certificateStore = keyConfig.getCertificateStoreConfig(parentConfig).load()
        // Credentials differ per key type: local keys pass an empty list and Utimaco passes its
        // key store users. Securosys passes its credentials list unchanged, while Gemalto, Azure
        // and CloudHSM each wrap a single credentials object in a one-element list.
        val authenticatedCryptoService = when (keyConfig) {
            is RuntimeLocalSigningKeyConfig -> {
                CryptoServiceAuthenticator(cryptoService as BCCryptoService, listOf(), BCCredentialsTransformer(), ctx)
            }
            is RuntimeUtimacoHsmSigningKeyConfig -> {
                CryptoServiceAuthenticator(cryptoService as UtimacoCryptoService, keyConfig.keyStore.users, UtimacoCredentialsTransformer(), ctx)
            }
            is RuntimeGemaltoHsmSigningKeyConfig -> {
                CryptoServiceAuthenticator(cryptoService as GemaltoLunaCryptoService, listOf(keyConfig.credentials), GemaltoCredentialsTransformer(), ctx)
            }
            is RuntimeSecurosysHsmSigningKeyConfig -> {
                CryptoServiceAuthenticator(cryptoService as SecurosysPrimusXCryptoService, keyConfig.credentials, SecurosysCredentialsTransformer(), ctx)
            }
            is RuntimeAzureKeyVaultHsmSigningKeyConfig -> {
                CryptoServiceAuthenticator(cryptoService as AzureKeyVaultCryptoService, listOf(keyConfig.credentials), AzureKeyVaultCredentialsTransformer(), ctx)
            }
            is RuntimeCloudHsmSigningKeyConfig -> {
                CryptoServiceAuthenticator(cryptoService as AmazonCloudHsmCryptoService, listOf(keyConfig.credentialsAmazon), CloudHsmCredentialsTransformer(), ctx)
            }
            else -> {
                // Any other RuntimeSigningKeyConfig subtype is rejected here, after the crypto
                // service and certificate store have already been created.
                throw IllegalStateException("Unknown runtime signing key config type. Must be either a HSM or Local signing key.")
            }
        }
        // The alias is a function, so it is invoked each time it is needed; the certificate chain
        // comes from getSignerCertChain and may be null.
        return SignerImpl(authenticatedCryptoService, keyConfig.alias.invoke(), null, getSignerCertChain(keyConfig), certificateStore, ctx)
    }

    /**
     * For local keys, this loads the key store and reads the chain stored under the alias. Other
     * key types log at info level and return null, leaving the chain unset at startup.
     */
    private fun getSignerCertChain(keyConfig: RuntimeSigningKeyConfig): List<X509Certificate>? = when (keyConfig) {
        is RuntimeLocalSigningKeyConfig -> {
            val certificateKeyStore = keyConfig.keyStore.load()
            certificateKeyStore.getCertificateChain(keyConfig.alias.invoke())
        }
        else -> {
            opsLogger.info { "Keyconfig type is not local so not building certificate chain on startup" }
            null
        }
    }
}
