package com.r3.libs.obfuscator

import java.security.GeneralSecurityException
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * The plain text of a deobfuscated config.
 */
data class DeobfuscationResult(val content: String)

/**
 * Reads config texts in which values are obfuscated as `<encrypted>BASE64</encrypted>`, where
 * BASE64 holds a 12-byte IV followed by the AES-256-GCM cipher text (with its tag) of the value.
 * The AES key comes from PBKDF2WithHmacSHA256 over the passphrase (each byte one char), with the
 * seed as salt, 65536 iterations.
 */
object ConfigObfuscator {
    private val OBFUSCATED_VALUE = Regex("<encrypted>([A-Za-z0-9+/=]*)</encrypted>")
    private const val ITERATIONS = 65536
    private const val IV_SIZE = 12

    fun deobfuscateConfiguration(content: String, options: ObfuscationOptions): DeobfuscationResult {
        if (!OBFUSCATED_VALUE.containsMatchIn(content)) {
            throw DeobfuscationFailedException("The configuration holds no obfuscated value.")
        }
        val key = deriveKey(options.passphrase, options.seed)
        return DeobfuscationResult(OBFUSCATED_VALUE.replace(content) { decrypt(it.groupValues[1], key) })
    }

    private fun deriveKey(passphrase: ByteArray, seed: ByteArray): SecretKey {
        val chars = String(passphrase, Charsets.ISO_8859_1).toCharArray()
        val spec = PBEKeySpec(chars, seed, ITERATIONS, 256)
        val encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(encoded, "AES")
    }

    private fun decrypt(value: String, key: SecretKey): String {
        try {
            val bytes = Base64.getDecoder().decode(value)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, IV_SIZE))
            return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
        } catch (e: GeneralSecurityException) {
            throw DeobfuscationFailedException("Could not deobfuscate a value with the given passphrase and seed.", e)
        } catch (e: IllegalArgumentException) {
            throw DeobfuscationFailedException("Malformed obfuscated value.", e)
        }
    }
}
