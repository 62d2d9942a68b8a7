// Stand-in for the ledger platform's net.corda.core.crypto API: signature schemes, key pairs,
// signing and verifying, and public-key decoding through BouncyCastle.
package net.corda.core.crypto

import net.corda.core.crypto.internal.cordaBouncyCastleProvider
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.bc.BCObjectIdentifiers
import org.bouncycastle.asn1.edec.EdECObjectIdentifiers
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.sec.SECObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x9.ECNamedCurveTable
import org.bouncycastle.asn1.x9.X962Parameters
import org.bouncycastle.asn1.x9.X9ECParameters
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.SignatureException
import java.security.interfaces.ECKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec

/**
 * A signature scheme: [algorithmName] is the JCA key algorithm, [signatureName] the JCA signature
 * algorithm and [signatureOID] the signature algorithm identifier written into certificates.
 */
data class SignatureScheme(
        val schemeCodeName: String,
        val algorithmName: String,
        val signatureName: String,
        val signatureOID: AlgorithmIdentifier,
        val providerName: String,
        val algSpec: AlgorithmParameterSpec?,
        val keySize: Int?
)

/** A SecureRandom that never blocks. */
fun newSecureRandom(): SecureRandom = SecureRandom()

object Crypto {
    private const val BC = "BC"

    val RSA_SHA256 = SignatureScheme("RSA_SHA256", "RSA", "SHA256WITHRSA",
            AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE), BC, null, 3072)
    val ECDSA_SECP256K1_SHA256 = SignatureScheme("ECDSA_SECP256K1_SHA256", "EC", "SHA256withECDSA",
            AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256), BC, ECGenParameterSpec("secp256k1"), 256)
    val ECDSA_SECP256R1_SHA256 = SignatureScheme("ECDSA_SECP256R1_SHA256", "EC", "SHA256withECDSA",
            AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256), BC, ECGenParameterSpec("secp256r1"), 256)
    val EDDSA_ED25519_SHA512 = SignatureScheme("EDDSA_ED25519_SHA512", "Ed25519", "Ed25519",
            AlgorithmIdentifier(EdECObjectIdentifiers.id_Ed25519), BC, null, null)
    /** Listed for comparison only: its provider is not registered, so it cannot make keys. */
    val SPHINCS256_SHA256 = SignatureScheme("SPHINCS256_SHA256", "SPHINCS256", "SHA512WITHSPHINCS256",
            AlgorithmIdentifier(BCObjectIdentifiers.sphincs256_with_SHA512), "BCPQC", null, 256)

    private val schemes = listOf(RSA_SHA256, ECDSA_SECP256K1_SHA256, ECDSA_SECP256R1_SHA256, EDDSA_ED25519_SHA512, SPHINCS256_SHA256)
            .associateBy { it.schemeCodeName }
    private val ecSchemes = mapOf(
            SECObjectIdentifiers.secp256r1 to ECDSA_SECP256R1_SHA256,
            SECObjectIdentifiers.secp256k1 to ECDSA_SECP256K1_SHA256)

    init {
        registerProviders()
    }

    /** Adds BouncyCastle as provider "BC" unless one is registered already. */
    @JvmStatic
    fun registerProviders() {
        if (Security.getProvider(BC) == null) Security.addProvider(cordaBouncyCastleProvider)
    }

    @JvmStatic
    fun findSignatureScheme(schemeCodeName: String): SignatureScheme =
            schemes[schemeCodeName] ?: throw IllegalArgumentException("Unsupported signature scheme: $schemeCodeName")

    /** Decides from the key's SPKI algorithm and curve, so keys of any provider work. */
    @JvmStatic
    fun findSignatureScheme(key: PublicKey): SignatureScheme =
            schemeFor(SubjectPublicKeyInfo.getInstance(key.encoded ?: throw IllegalArgumentException("Public key has no encoding")).algorithm)

    /** Decides from the PKCS#8 algorithm, or from the key's algorithm and curve when it has no encoding (HSM keys). */
    @JvmStatic
    fun findSignatureScheme(key: PrivateKey): SignatureScheme {
        key.encoded?.let { return schemeFor(PrivateKeyInfo.getInstance(it).privateKeyAlgorithm) }
        return when {
            key is ECKey -> ecSchemes.entries.firstOrNull { ECNamedCurveTable.getByOID(it.key).n == key.params.order }?.value
            key.algorithm == "RSA" -> RSA_SHA256
            key.algorithm == "Ed25519" || key.algorithm == "EdDSA" -> EDDSA_ED25519_SHA512
            else -> null
        } ?: throw IllegalArgumentException("Unsupported private key: ${key.algorithm}")
    }

    @JvmStatic
    fun generateKeyPair(signatureScheme: SignatureScheme): KeyPair {
        val generator = KeyPairGenerator.getInstance(signatureScheme.algorithmName, providerFor(signatureScheme))
        when {
            signatureScheme.algSpec != null -> generator.initialize(signatureScheme.algSpec, newSecureRandom())
            signatureScheme.algorithmName == "RSA" -> generator.initialize(signatureScheme.keySize!!, newSecureRandom())
        }
        return generator.generateKeyPair()
    }

    /** Signs [clearData] with the scheme that fits [privateKey]. */
    @JvmStatic
    fun doSign(privateKey: PrivateKey, clearData: ByteArray): ByteArray {
        require(clearData.isNotEmpty()) { "Signing an empty array is not permitted" }
        val scheme = findSignatureScheme(privateKey)
        return Signature.getInstance(scheme.signatureName, providerFor(scheme)).run {
            initSign(privateKey, newSecureRandom())
            update(clearData)
            sign()
        }
    }

    /**
     * True when [signatureData] is a valid signature over [clearData] by [publicKey]; false otherwise.
     * The key is converted to BouncyCastle first, so keys the JDK cannot handle (secp256k1) work.
     */
    @JvmStatic
    fun doVerify(publicKey: PublicKey, signatureData: ByteArray, clearData: ByteArray): Boolean {
        val scheme = findSignatureScheme(publicKey)
        return try {
            Signature.getInstance(scheme.signatureName, providerFor(scheme)).run {
                initVerify(toSupportedPublicKey(publicKey))
                update(clearData)
                verify(signatureData)
            }
        } catch (e: SignatureException) {
            false
        }
    }

    /**
     * Decodes X.509 SubjectPublicKeyInfo bytes into a BouncyCastle key. Keys on a supported curve
     * are re-encoded with the named curve and an uncompressed point, so the same key always has the
     * same encoding whichever provider produced it. Unknown algorithms throw IllegalArgumentException.
     */
    @JvmStatic
    fun decodePublicKey(encodedKey: ByteArray): PublicKey {
        val info = try {
            SubjectPublicKeyInfo.getInstance(encodedKey)
        } catch (e: Exception) {
            throw IllegalArgumentException("Malformed public key encoding", e)
        }
        val (algorithm, canonical) = when (val oid = info.algorithm.algorithm) {
            X9ObjectIdentifiers.id_ecPublicKey -> "EC" to canonicalEcKeyInfo(info)
            PKCSObjectIdentifiers.rsaEncryption -> "RSA" to info
            EdECObjectIdentifiers.id_Ed25519 -> "Ed25519" to info
            else -> throw IllegalArgumentException("Unsupported public key algorithm $oid")
        }
        return KeyFactory.getInstance(algorithm, cordaBouncyCastleProvider).generatePublic(X509EncodedKeySpec(canonical.encoded))
    }

    @JvmStatic
    fun toSupportedPublicKey(key: PublicKey): PublicKey = decodePublicKey(key.encoded)

    @JvmStatic
    fun toSupportedPublicKey(key: SubjectPublicKeyInfo): PublicKey = decodePublicKey(key.encoded)

    /** False for an unsupported algorithm or curve, an invalid EC point or an RSA key under 2048 bits. */
    @JvmStatic
    fun validatePublicKey(key: PublicKey): Boolean = try {
        val supported = toSupportedPublicKey(key)
        findSignatureScheme(supported)
        when (supported) {
            is BCECPublicKey -> supported.q.isValid
            is RSAPublicKey -> supported.modulus.bitLength() >= 2048
            else -> supported.algorithm == "Ed25519" || supported.algorithm == "EdDSA"
        }
    } catch (e: Exception) {
        false
    }

    /** The registered provider named by [scheme]. */
    internal fun providerFor(scheme: SignatureScheme): Provider =
            Security.getProvider(scheme.providerName) ?: throw IllegalArgumentException("Provider ${scheme.providerName} is not available")

    private fun schemeFor(algorithm: AlgorithmIdentifier): SignatureScheme = when (val oid = algorithm.algorithm) {
        X9ObjectIdentifiers.id_ecPublicKey -> ecSchemes[namedCurve(algorithm.parameters)]
                ?: throw IllegalArgumentException("Unsupported elliptic curve ${algorithm.parameters}")
        PKCSObjectIdentifiers.rsaEncryption -> RSA_SHA256
        EdECObjectIdentifiers.id_Ed25519 -> EDDSA_ED25519_SHA512
        else -> throw IllegalArgumentException("Unsupported key algorithm $oid")
    }

    /** The curve OID of EC key parameters; explicit parameters are matched against the supported curves. */
    private fun namedCurve(parameters: ASN1Encodable?): ASN1ObjectIdentifier? {
        val x962 = X962Parameters.getInstance(parameters ?: return null)
        return when {
            x962.isNamedCurve -> ASN1ObjectIdentifier.getInstance(x962.parameters)
            x962.isImplicitlyCA -> null
            else -> X9ECParameters.getInstance(x962.parameters).let { explicit ->
                ecSchemes.keys.firstOrNull { oid ->
                    ECNamedCurveTable.getByOID(oid).let { it.curve == explicit.curve && it.g == explicit.g && it.n == explicit.n }
                }
            }
        }
    }

    private fun canonicalEcKeyInfo(info: SubjectPublicKeyInfo): SubjectPublicKeyInfo {
        val curve = namedCurve(info.algorithm.parameters)?.takeIf { it in ecSchemes } ?: return info
        val point = ECNamedCurveTable.getByOID(curve).curve.decodePoint(info.publicKeyData.bytes).getEncoded(false)
        return SubjectPublicKeyInfo(AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, curve), point)
    }
}
