// Stand-in for the ledger platform's net.corda.core.utilities API: byte sequences and hex
// rendering.
package net.corda.core.utilities

/** An immutable run of bytes compared by content (and by concrete class). */
abstract class ByteSequence {
    abstract val bytes: ByteArray

    val size: Int get() = bytes.size

    override fun equals(other: Any?): Boolean =
            this === other || (other is ByteSequence && other.javaClass == javaClass && bytes.contentEquals(other.bytes))

    override fun hashCode(): Int = bytes.contentHashCode()

    override fun toString(): String = "${javaClass.simpleName}(${bytes.toHexString()})"
}

/** Plain holder of bytes; the base of hashes, signatures and serialized forms. */
open class OpaqueBytes(override val bytes: ByteArray) : ByteSequence()

fun ByteArray.sequence(): ByteSequence = OpaqueBytes(this)

private val HEX_DIGITS = "0123456789ABCDEF".toCharArray()

/** Upper-case hex, two characters a byte. */
fun ByteArray.toHexString(): String {
    val chars = CharArray(size * 2)
    forEachIndexed { i, b ->
        chars[2 * i] = HEX_DIGITS[(b.toInt() shr 4) and 0xF]
        chars[2 * i + 1] = HEX_DIGITS[b.toInt() and 0xF]
    }
    return String(chars)
}
