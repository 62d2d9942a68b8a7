// Stand-in for the ledger platform's net.corda.core.serialization API: serialize()/deserialize()
// and the serialization factory, backed by the Kryo engine in KryoSerialization.kt.
package net.corda.core.serialization

import net.corda.core.crypto.SecureHash
import net.corda.core.crypto.sha256
import net.corda.core.internal.uncheckedCast
import net.corda.core.utilities.ByteSequence
import net.corda.core.utilities.OpaqueBytes
import net.corda.core.utilities.sequence

/** The serialized form of a [T]; [hash] is the SHA-256 of [bytes]. */
class SerializedBytes<T : Any>(bytes: ByteArray) : OpaqueBytes(bytes) {
    val hash: SecureHash.SHA256 get() = bytes.sha256()
}

/** Settings of one (de)serialization. */
interface SerializationContext {
    val deserializationClassLoader: ClassLoader
}

abstract class SerializationFactory {
    abstract val defaultContext: SerializationContext

    abstract fun <T : Any> serialize(obj: T, context: SerializationContext): SerializedBytes<T>

    abstract fun <T : Any> deserialize(byteSequence: ByteSequence, clazz: Class<T>, context: SerializationContext): T

    companion object {
        /** Ready to use without any initialisation call. */
        @JvmStatic
        val defaultFactory: SerializationFactory get() = KryoSerialization
    }
}

/** Deterministic: equal values give equal bytes, in any process. */
fun <T : Any> T.serialize(
        context: SerializationContext = SerializationFactory.defaultFactory.defaultContext
): SerializedBytes<T> = SerializationFactory.defaultFactory.serialize(this, context)

inline fun <reified T : Any> ByteArray.deserialize(
        context: SerializationContext = SerializationFactory.defaultFactory.defaultContext
): T = SerializationFactory.defaultFactory.deserialize(sequence(), T::class.javaObjectType, context)

fun <T : Any> SerializedBytes<T>.deserialize(
        context: SerializationContext = SerializationFactory.defaultFactory.defaultContext
): T = uncheckedCast<Any, T>(SerializationFactory.defaultFactory.deserialize(this, Any::class.java, context))
