// Stand-in for the ledger platform's net.corda.core.crypto API: SHA-256 hashes.
package net.corda.core.crypto

import net.corda.core.utilities.OpaqueBytes
import net.corda.core.utilities.toHexString
import java.security.MessageDigest

/** A hash value; SHA-256 is the only kind. Equal by value, rendered as upper-case hex. */
sealed class SecureHash(bytes: ByteArray) : OpaqueBytes(bytes) {
    class SHA256(bytes: ByteArray) : SecureHash(bytes) {
        init {
            require(bytes.size == 32) { "A SHA-256 hash has 32 bytes, not ${bytes.size}" }
        }
    }

    override fun toString(): String = bytes.toHexString()

    companion object {
        /** Parses 64 hex characters, either case; anything else throws IllegalArgumentException. */
        @JvmStatic
        fun parse(str: String): SHA256 {
            require(str.length == 64) { "A SHA-256 hash is 64 hex characters, got ${str.length}: '$str'" }
            return SHA256(ByteArray(32) { i ->
                val hi = Character.digit(str[2 * i], 16)
                val lo = Character.digit(str[2 * i + 1], 16)
                require(hi >= 0 && lo >= 0) { "Not a hex string: '$str'" }
                ((hi shl 4) or lo).toByte()
            })
        }

        @JvmStatic
        fun sha256(bytes: ByteArray): SHA256 = SHA256(MessageDigest.getInstance("SHA-256").digest(bytes))

        /** Hashes the UTF-8 bytes of [str]. */
        @JvmStatic
        fun sha256(str: String): SHA256 = sha256(str.toByteArray(Charsets.UTF_8))

        @JvmStatic
        fun randomSHA256(): SHA256 = sha256(ByteArray(32).also { newSecureRandom().nextBytes(it) })
    }
}

fun ByteArray.sha256(): SecureHash.SHA256 = SecureHash.sha256(this)
