package com.r3.enm.nsconfig.legacy

import com.r3.enm.nsdefaults.ENMDefaults
import com.r3.libs.obfuscator.DeobfuscationFailedException
import com.r3.libs.obfuscator.DeobfuscationResult
import com.r3.libs.obfuscator.ObfuscationOptions
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

private val LEGACY_VALUE = Regex("<encrypted\\{([A-Za-z0-9+/=]*)}>")
private val LEGACY_DEFAULT_SEED = byteArrayOf(0, 0, 0, 0, 0)
private const val IV_SIZE = 12

/**
 * Reads a config text obfuscated in the legacy format.
 *
 * Legacy format: each obfuscated value stands in the text, in place of the plain value, as
 * `<encrypted{BASE64}>` (for example `password = "<encrypted{...}>"`). BASE64 (standard alphabet,
 * with padding) holds a 12-byte IV followed by the AES-256-GCM cipher text of the UTF-8 value with
 * its 128-bit tag. The AES key is the SHA-256 digest of the passphrase bytes followed by the seed
 * bytes. Without a passphrase, the hardware (MAC) address of the machine's primary network
 * interface is used; without a seed, the five bytes 0, 0, 0, 0, 0. The current format
 * (`<encrypted>BASE64</encrypted>`, read by ConfigObfuscator) never matches this one.
 *
 * @throws DeobfuscationFailedException when the text holds no legacy value or a value does not
 * decrypt with this key.
 */
fun oldDeobfuscateConfiguration(content: String, passphrase: ByteArray?, seed: ByteArray?): DeobfuscationResult {
    if (!LEGACY_VALUE.containsMatchIn(content)) throw DeobfuscationFailedException("Could not deobfuscate the configuration: it holds no legacy obfuscated value.")
    val keyMaterial = (passphrase ?: ObfuscationOptions().getPrimaryHardwareAddress()) + (seed ?: LEGACY_DEFAULT_SEED)
    val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(keyMaterial), "AES")
    return DeobfuscationResult(LEGACY_VALUE.replace(content) { decrypt(it.groupValues[1], key) })
}

@JvmName("oldDeobfuscate")
fun String.oldDeobfuscateConfiguration(passphrase: ByteArray?, seed: ByteArray?): DeobfuscationResult =
        oldDeobfuscateConfiguration(this, passphrase, seed)

private fun decrypt(value: String, key: SecretKey): String {
    try {
        val bytes = Base64.getDecoder().decode(value)
        val cipher = Cipher.getInstance(ENMDefaults.AES_GCM)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, IV_SIZE))
        return String(cipher.doFinal(bytes, IV_SIZE, bytes.size - IV_SIZE), Charsets.UTF_8)
    } catch (e: GeneralSecurityException) {
        throw DeobfuscationFailedException("Could not deobfuscate a legacy value with the given passphrase and seed.", e)
    } catch (e: IllegalArgumentException) {
        throw DeobfuscationFailedException("Malformed legacy obfuscated value.", e)
    }
}
