/*
 * Checks that each HSM vendor's crypto service, built through the factory from a user signing-key
 * config, signs only after logging in with the right credentials. Each vendor's users and
 * passwords come from a properties file in the test directory, which `users` writes and names in a
 * system property. Each config is validated and converted to its runtime form by `runtime`. The
 * result goes to `factory.create`, and the service then runs through the shared `check`. `check`
 * logs in with the good credentials, makes a key, and verifies a signature made with it. It then
 * expects the bad credentials to be refused with that vendor's exception type, and the service to
 * be logged out after both attempts.
 */
package com.r3.corda.networkmanage.common.cryptoservice

import CryptoServerCXI.CryptoServerCXI
import com.cavium.cfm2.CFM2Exception
import com.cavium.cfm2.LoginManager
import com.r3.corda.networkmanage.common.cryptoservice.authentication.AuthenticationCredentials
import com.r3.corda.networkmanage.common.cryptoservice.authentication.AzureKeyVaultCredentialsTransformer
import com.r3.corda.networkmanage.common.cryptoservice.authentication.CloudHsmCredentialsTransformer
import com.r3.corda.networkmanage.common.cryptoservice.authentication.CredentialsTransformer
import com.r3.corda.networkmanage.common.cryptoservice.authentication.GemaltoCredentialsTransformer
import com.r3.corda.networkmanage.common.cryptoservice.authentication.SecurosysCredentialsTransformer
import com.r3.corda.networkmanage.common.cryptoservice.authentication.UtimacoCredentialsTransformer
import com.r3.corda.networkmanage.common.cryptoservice.azurekeyvault.AzureKeyVaultCryptoService
import com.r3.corda.networkmanage.common.cryptoservice.cloudhsm.AmazonCloudHsmCryptoService
import com.r3.corda.networkmanage.common.cryptoservice.gemalto.GemaltoLunaCryptoService
import com.r3.corda.networkmanage.common.cryptoservice.keygeneration.AmazonCloudHsmKeyConfig
import com.r3.corda.networkmanage.common.cryptoservice.keygeneration.AzureKeyVaultKeyConfig
import com.r3.corda.networkmanage.common.cryptoservice.keygeneration.GemaltoLunaKeyConfig
import com.r3.corda.networkmanage.common.cryptoservice.keygeneration.KeyConfig
import com.r3.corda.networkmanage.common.cryptoservice.keygeneration.SecurosysKeyConfig
import com.r3.corda.networkmanage.common.cryptoservice.keygeneration.UtimacoKeyConfig
import com.r3.corda.networkmanage.common.cryptoservice.securosys.SecurosysPrimusXCryptoService
import com.r3.corda.networkmanage.common.cryptoservice.utimaco.UtimacoCryptoService
import com.r3.corda.networkmanage.common.hsm.authentication.CryptoServiceAuthenticator
import com.r3.corda.networkmanage.common.signer.AuthenticationException
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.common.RuntimeCredentialsConfig
import com.r3.enm.nsconfig.common.UserAmazonCloudHsmPrincipalCredentialsConfig
import com.r3.enm.nsconfig.common.UserAzureKeyVaultServicePrincipalCredentialsConfig
import com.r3.enm.nsconfig.common.UserGemaltoPasswordCredentialsConfig
import com.r3.enm.nsconfig.common.UserSecurosysPasswordCredentialsConfig
import com.r3.enm.nsconfig.common.UserUtimacoPasswordCredentialsConfig
import com.r3.enm.nsconfig.runtime.RuntimeConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeCloudHsmSigningKeyConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeGemaltoHsmSigningKeyConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeUtimacoHsmSigningKeyConfig
import com.r3.enm.nsconfig.user.signingservice.AzureKeyStoreProtection
import com.r3.enm.nsconfig.user.signingservice.UserAzureKeyVaultHsmKeyStoreConfig
import com.r3.enm.nsconfig.user.signingservice.UserAzureKeyVaultHsmSigningKeyConfig
import com.r3.enm.nsconfig.user.signingservice.UserCloudHsmSigningKeyConfig
import com.r3.enm.nsconfig.user.signingservice.UserGemaltoHsmSigningKeyConfig
import com.r3.enm.nsconfig.user.signingservice.UserLocalKeyStoreConfig
import com.r3.enm.nsconfig.user.signingservice.UserSecurosysHsmKeyStoreConfig
import com.r3.enm.nsconfig.user.signingservice.UserSecurosysHsmSigningKeyConfig
import com.r3.enm.nsconfig.user.signingservice.UserUtimacoHsmKeyStoreConfig
import com.r3.enm.nsconfig.user.signingservice.UserUtimacoHsmSigningKeyConfig
import com.safenetinc.luna.LunaSlotManager
import com.securosys.primus.jce.PrimusLogin
import net.corda.core.crypto.Crypto
import net.corda.nodeapi.internal.crypto.X509KeyStore
import net.corda.nodeapi.internal.crypto.X509Utilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.azure.KeyVaultStandIn
import java.io.IOException
import java.nio.file.Path
import java.nio.file.Paths
import javax.security.auth.login.FailedLoginException
import javax.security.auth.x500.X500Principal
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText

class HsmCryptoServicesTest {
    /**
     * One logging context serves the factory and both authenticator calls in `check`.
     */
    private val ctx = LoggingContext("hsm-crypto-services-test")
    /**
     * Captured when the instance is built; JUnit 5 makes a new instance for each test method by
     * default, so this is the loader in place when that test started.
     */
    private val contextClassLoader = Thread.currentThread().contextClassLoader
    // As for a Signer with HSM keys, which lists vendor jars and library directories in its config.
    private val factory = CryptoServiceFactoryImpl.make(listOf(Paths.get("hsm-vendor.jar").toUri().toURL()), listOf(Paths.get("hsm-libraries")), ctx)
    /**
     * The same bytes are signed and then verified for every vendor.
     */
    private val data = "data to sign".toByteArray()

    /**
     * JUnit gives each test a fresh directory. It is the base of every `ConfigContext` and holds
     * the users files, key stores and the principal certificate.
     */
    @TempDir
    lateinit var dir: Path

    @AfterEach
    fun restoreContextClassLoader() {
        // Puts back the saved loader so that a context class loader set while a test ran does not
        // carry into later tests on the same thread.
        Thread.currentThread().contextClassLoader = contextClassLoader
    }

    /** Validates this user config and turns it into its runtime config, as a Signer config is. */
    private fun <T : RuntimeConfig> RuntimeConfigInstantiable<T>.runtime(): T = ConfigContext(dir).let { context ->
        validate(context = context)
        // `validate` runs first, so a config the validator rejects fails the test at this point
        // rather than surfacing as a conversion error.
        toRuntimeConfig(context)
    }

    /** Writes the stand-in's users file and points its system [property] at it. */
    private fun users(property: String, vararg lines: String) {
        // The file name is the property name plus `.properties`, and the lines are joined with
        // newlines. For example, `users("p", "a=1", "b=2")` writes `a=1` and `b=2` on two lines of
        // `dir/p.properties`.
        val file = dir.resolve("$property.properties").apply { writeText(lines.joinToString("\n")) }
        // System properties are global to the JVM and stay set after the test. Each vendor uses
        // its own property name, so the five calls in the test do not overwrite one another.
        System.setProperty(property, file.toString())
    }

    /**
     * Through the login workflow a Signer uses (headless): the [good] configured credentials log in,
     * a key is made, data signed with it verifies, and the service is logged off afterwards; the
     * [bad] ones are refused with [refusal] and leave the service logged out.
     */
    private fun <C : RuntimeCredentialsConfig, A : AuthenticationCredentials, K : KeyConfig> check(
            service: CryptoService<A, K>, transformer: CredentialsTransformer<C, A>, good: C, bad: C, keyConfig: K, refusal: Class<out Throwable>) {
        // Only one credentials config is offered, so the whole login depends on it. The block
        // receives the logged-in service, and everything done with the key happens inside it.
        CryptoServiceAuthenticator(service, listOf(good), transformer, ctx).connectAndAuthenticate(headless = true) {
            // The returned public key must match the public key on the certificate stored under
            // the same alias. `toSupportedPublicKey` brings both keys to Corda's representation
            // before they are compared.
            val publicKey = it.generateAndStoreKeyPair(keyConfig)
            assertEquals(publicKey, Crypto.toSupportedPublicKey(it.getCertificate(keyConfig.alias).publicKey))
            // The signature is checked against the public key the service reports for the alias,
            // not the one returned at generation.
            assertTrue(Crypto.doVerify(it.getPublicKey(keyConfig.alias), it.sign(keyConfig.alias, data), data))
        }
        // Once the block returns, the authenticator must have logged the service off.
        assertFalse(service.isAuthenticated())
        // Any `Throwable` is caught here, so the exact type is checked separately below.
        val refused = assertThrows(Throwable::class.java) {
            // Reaching the block means the wrong credentials were accepted. `fail` throws an
            // `AssertionFailedError`, which is not the expected refusal type, so the type check
            // below then fails.
            CryptoServiceAuthenticator(service, listOf(bad), transformer, ctx).connectAndAuthenticate(headless = true) { fail<Unit>("Logged in with wrong credentials") }
        }
        // `assertInstanceOf` also accepts subclasses of `refusal`.
        assertInstanceOf(refusal, refused)
        // A refused login must not leave an authenticated session behind.
        assertFalse(service.isAuthenticated())
    }

    @Test
    fun `each HSM crypto service logs in with its configured credentials, makes a key that signs, and refuses wrong ones`() {
        // Utimaco and Azure turn a refused login into AuthenticationException; the Gemalto,
        // Securosys and CloudHSM services let the exception of the vendor's login call through.
        // Utimaco: the provider's CryptoServer session checks the user's password.
        users(CryptoServerCXI.USERS_PROPERTY, "alice=utimaco-secret")
        // Only the password differs between the good and the wrong config. The runtime config is
        // cast to the Utimaco type so that `factory.create` yields a `UtimacoCryptoService`.
        fun utimaco(password: String) = UserUtimacoHsmSigningKeyConfig("utimaco-key",
                UserUtimacoHsmKeyStoreConfig("localhost", 288, listOf(UserUtimacoPasswordCredentialsConfig("alice", password))),
                group = "SIGNER", specifier = 1, authThreshold = 1).runtime() as RuntimeUtimacoHsmSigningKeyConfig
        // Its password matches the one in the users file written just above.
        val utimaco = utimaco("utimaco-secret")
        // Both key store configs hold exactly one user, so `single()` picks the credential passed
        // to `check`.
        check(factory.create(utimaco) as UtimacoCryptoService, UtimacoCredentialsTransformer(), utimaco.keyStore.users.single(),
                utimaco("wrong").keyStore.users.single(),
                UtimacoKeyConfig("utimaco-key", storeExternal = false, override = true, export = false, curve = "secp256r1", genMechanism = 0),
                AuthenticationException::class.java)

        // Gemalto Luna: loading the key store with the partition and its password logs in.
        users(LunaSlotManager.PARTITIONS_PROPERTY, "signer-partition=luna-secret")
        // The partition name and password go into the credentials config and must match the
        // `partition=password` line written above.
        fun gemalto(password: String) = UserGemaltoHsmSigningKeyConfig("luna-key", UserGemaltoPasswordCredentialsConfig("signer-partition", password))
                .runtime() as RuntimeGemaltoHsmSigningKeyConfig
        val gemalto = gemalto("luna-secret")
        // The Gemalto refusal is expected as an `IOException`, the type the comment above the
        // Utimaco block attributes to the vendor's own login.
        check(factory.create(gemalto) as GemaltoLunaCryptoService, GemaltoCredentialsTransformer(), gemalto.credentials,
                gemalto("wrong").credentials, GemaltoLunaKeyConfig("luna-key", "secp256r1"), IOException::class.java)

        // Securosys Primus: users log in at the configured host and port.
        users(PrimusLogin.USERS_PROPERTY, "bob=primus-secret")
        // `runtime()` is not cast here; the inferred runtime type is used as it is.
        fun securosys(password: String) = UserSecurosysHsmSigningKeyConfig("primus-key", UserSecurosysHsmKeyStoreConfig("localhost", 2300),
                listOf(UserSecurosysPasswordCredentialsConfig("bob", password))).runtime()
        val securosys = securosys("primus-secret")
        // A single password credential is taken from each config's list.
        check(factory.create(securosys) as SecurosysPrimusXCryptoService, SecurosysCredentialsTransformer(), securosys.credentials.single(),
                securosys("wrong").credentials.single(), SecurosysKeyConfig("primus-key", "secp256k1"), FailedLoginException::class.java)

        // AWS CloudHSM: a crypto user logs in to a partition; certificates go to a local store.
        users(LoginManager.USERS_PROPERTY, "partition-1/carol=cloudhsm-secret")
        // The certificate store is created empty and saved before the config that points at it is
        // built, using the same store password the config gives.
        val certificateStore = dir.resolve("cloudhsm-certificates.jks").also { X509KeyStore.fromFile(it, "store-secret", createNew = true).save() }
        // The credentials pair partition `partition-1` with the user, matching the
        // `partition/user=password` line in the users file.
        fun cloudHsm(password: String) = UserCloudHsmSigningKeyConfig("cloudhsm-key", UserAmazonCloudHsmPrincipalCredentialsConfig("partition-1", "carol", password),
                UserLocalKeyStoreConfig(certificateStore, "store-secret")).runtime() as RuntimeCloudHsmSigningKeyConfig
        val cloudHsm = cloudHsm("cloudhsm-secret")
        // A refused CloudHSM login is expected as the vendor's `CFM2Exception`.
        check(factory.create(cloudHsm) as AmazonCloudHsmCryptoService, CloudHsmCredentialsTransformer(), cloudHsm.credentialsAmazon,
                cloudHsm("wrong").credentialsAmazon, AmazonCloudHsmKeyConfig("cloudhsm-key", "secp256r1"), CFM2Exception::class.java)

        // Azure Key Vault: a service principal signs in with the certificate registered for its client id.
        val principalKey = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
        // This self-signed certificate is the one registered for the client id below.
        val principalCertificate = X509Utilities.createSelfSignedCACertificate(X500Principal("CN=Signer principal"), principalKey)
        val principalStore = dir.resolve("principal.jks")
        // The private key is stored under alias `principal` with a key password equal to the store
        // password. Both values are repeated in the credentials config.
        X509KeyStore.fromFile(principalStore, "principal-secret", createNew = true).update {
            setPrivateKey("principal", principalKey.private, listOf(principalCertificate), "principal-secret")
        }
        // Writes the certificate's DER encoding to `principal.cer` and maps the client id to its
        // path. Backslashes become forward slashes because a backslash is an escape character in
        // properties-file syntax.
        users(KeyVaultStandIn.PRINCIPALS_PROPERTY, "signer-client=" + dir.resolve("principal.cer").apply { writeBytes(principalCertificate.encoded) }.toString().replace("\\", "/"))
        // Only the client id varies between configs. The wrong config keeps the same key store and
        // certificate, so the refusal comes from a client id with no registered certificate.
        fun azure(clientId: String) = UserAzureKeyVaultHsmSigningKeyConfig("vault-key", UserAzureKeyVaultHsmKeyStoreConfig("https://signer.vault.example", AzureKeyStoreProtection.HARDWARE),
                UserAzureKeyVaultServicePrincipalCredentialsConfig(principalStore, "principal-secret", "principal", clientId)).runtime()
        val azure = azure("signer-client")
        // The Azure service turns the refused login into `AuthenticationException`, just as the
        // Utimaco service does.
        check(factory.create(azure) as AzureKeyVaultCryptoService, AzureKeyVaultCredentialsTransformer(), azure.credentials,
                azure("someone-else").credentials, AzureKeyVaultKeyConfig("vault-key", "secp256r1"), AuthenticationException::class.java)
    }
}
