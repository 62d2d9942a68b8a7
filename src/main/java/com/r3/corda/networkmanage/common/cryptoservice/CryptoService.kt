package com.r3.corda.networkmanage.common.cryptoservice

import com.r3.corda.networkmanage.common.cryptoservice.authentication.AuthenticationCredentials
import com.r3.corda.networkmanage.common.cryptoservice.keygeneration.KeyConfig
import net.corda.core.DoNotImplement
import net.corda.core.crypto.Crypto
import net.corda.core.crypto.SignatureScheme
import org.bouncycastle.operator.ContentSigner
import java.math.BigInteger
import java.security.PublicKey
import java.security.cert.Certificate
import java.security.cert.X509Certificate

/**
 * Interface common for all hardware or software signing modules used by Network Services and/or Signing Service.
 *
 * Important! This is an internal Corda API that's not intended to be implemented by any class other than those provided
 * with it.
 */
@DoNotImplement
interface CryptoService<T : AuthenticationCredentials, U : KeyConfig> {
    /**
     * Returns only the public key of the generated pair.
     */
    fun generateAndStoreKeyPair(keyConfig: U): PublicKey
    fun updateCertificate(keyConfig: U, certificateChain: List<X509Certificate>)
    fun containsKey(alias: String): Boolean
    fun getPublicKey(alias: String): PublicKey
    fun getCertificate(alias: String): Certificate

    /** Signs provided payload using the specified [alias] and [signAlgorithm]. */
    fun sign(alias: String, data: ByteArray, signAlgorithm: String? = null, password: String? = null): ByteArray

    /** Returns [ContentSigner] for the specified [alias]. */
    fun getSigner(alias: String, password: String? = null): ContentSigner
    /** Generate random [BigInteger] of [sizeInBytes] bytes. */
    fun generateRandomBigInteger(sizeInBytes: Int = 16): BigInteger
    /**
     * T ties credentials to the concrete service, so each implementation accepts only its own
     * credential type.
     */
    fun authenticate(credentials: T)
    fun isAuthenticated(): Boolean
    fun getAuthenticatedUsers(): List<String>
    fun logOut()

    /**
     * Lookup of a curve not listed here returns null, so callers must handle unsupported curve
     * names themselves.
     */
    companion object {
        // The map between elliptic curve names used by NetworkManagementTool and signature scheme codenames used
        // internally in Corda.
        val signatureSchemeForCurve: Map<String, SignatureScheme> = mapOf(
                "secp256r1" to Crypto.ECDSA_SECP256R1_SHA256,
                "secp256k1" to Crypto.ECDSA_SECP256K1_SHA256)
    }
}
