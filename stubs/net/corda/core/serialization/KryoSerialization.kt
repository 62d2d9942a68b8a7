// Stand-in for the ledger platform's serialization engine behind net.corda.core.serialization:
// Kryo set up to write canonical bytes, so that hashes and signatures over them are stable.
package net.corda.core.serialization

import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.KryoException
import com.esotericsoftware.kryo.Registration
import com.esotericsoftware.kryo.Serializer
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.esotericsoftware.kryo.serializers.DefaultSerializers
import com.esotericsoftware.kryo.serializers.EnumNameSerializer
import com.esotericsoftware.kryo.util.DefaultClassResolver
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy
import net.corda.core.crypto.Crypto
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.utilities.ByteSequence
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.objenesis.strategy.StdInstantiatorStrategy
import java.io.NotSerializableException
import java.net.URI
import java.security.PublicKey
import java.security.cert.CertPath
import java.security.cert.CertificateFactory
import java.security.cert.X509CRL
import java.security.cert.X509Certificate
import java.util.Arrays
import java.util.UUID
import javax.security.auth.x500.X500Principal

/**
 * The default serialization factory. Rules that make the bytes canonical:
 * - class tags are always the full class name (no per-stream name table, no registration ids);
 * - every List (and other Collection) is tagged and read back as ArrayList, every Set as
 *   LinkedHashSet and every Map as LinkedHashMap; Set elements and Map entries are written in
 *   the unsigned order of their own serialized bytes, so iteration order does not matter;
 * - keys, certificates, CRLs, certificate paths, CSRs and X.500 names are written in their
 *   standard encodings under their abstract type (PublicKey, X509Certificate, ...), public keys
 *   in the canonical form of Crypto.toSupportedPublicKey;
 * - other classes go field by field (sorted by name, transient fields skipped), enums by name;
 *   object references and generic-type shortcuts are off.
 * Deserialization creates objects without calling constructors.
 */
internal object KryoSerialization : SerializationFactory() {
    override val defaultContext: SerializationContext = object : SerializationContext {
        override val deserializationClassLoader: ClassLoader = KryoSerialization::class.java.classLoader
    }

    private val kryos = ThreadLocal.withInitial(::newKryo)

    /** A Kryo instance is not re-entrant: a nested call gets a fresh one. */
    private fun kryo(context: SerializationContext): Kryo =
            (kryos.get().takeIf { it.depth == 0 } ?: newKryo()).apply { classLoader = context.deserializationClassLoader }

    override fun <T : Any> serialize(obj: T, context: SerializationContext): SerializedBytes<T> {
        val output = Output(256, -1)
        kryo(context).writeClassAndObject(output, obj)
        return SerializedBytes(output.toBytes())
    }

    override fun <T : Any> deserialize(byteSequence: ByteSequence, clazz: Class<T>, context: SerializationContext): T {
        val input = Input(byteSequence.bytes)
        val obj = kryo(context).readClassAndObject(input) ?: throw NotSerializableException("The bytes hold null")
        if (input.position() != byteSequence.size) throw NotSerializableException("Trailing bytes after the serialized ${obj.javaClass.name}")
        if (!clazz.isInstance(obj)) throw NotSerializableException("Expected ${clazz.name} but found ${obj.javaClass.name}")
        return clazz.cast(obj)
    }

    private fun newKryo(): Kryo = Kryo(CanonicalClassResolver(), null).apply {
        isRegistrationRequired = false
        setReferences(false)
        setOptimizedGenerics(false)
        instantiatorStrategy = DefaultInstantiatorStrategy(StdInstantiatorStrategy())
        addDefaultSerializer(ArrayList::class.java, ListSerializer)
        addDefaultSerializer(LinkedHashSet::class.java, SetSerializer)
        addDefaultSerializer(LinkedHashMap::class.java, MapSerializer)
        addDefaultSerializer(PublicKey::class.java, EncodedSerializer({ Crypto.toSupportedPublicKey(it).encoded }, Crypto::decodePublicKey))
        addDefaultSerializer(X509Certificate::class.java, EncodedSerializer(X509Certificate::getEncoded) {
            x509Factory().generateCertificate(it.inputStream()) as X509Certificate
        })
        addDefaultSerializer(X509CRL::class.java, EncodedSerializer(X509CRL::getEncoded) { x509Factory().generateCRL(it.inputStream()) as X509CRL })
        addDefaultSerializer(CertPath::class.java, EncodedSerializer({ it.getEncoded("PkiPath") }) {
            x509Factory().generateCertPath(it.inputStream(), "PkiPath")
        })
        addDefaultSerializer(PKCS10CertificationRequest::class.java, EncodedSerializer(PKCS10CertificationRequest::getEncoded, ::PKCS10CertificationRequest))
        addDefaultSerializer(X500Principal::class.java, EncodedSerializer(X500Principal::getEncoded, ::X500Principal))
        addDefaultSerializer(UUID::class.java, DefaultSerializers.UUIDSerializer::class.java)
        addDefaultSerializer(URI::class.java, DefaultSerializers.URISerializer::class.java)
        addDefaultSerializer(SecureHash::class.java, EncodedSerializer(SecureHash::bytes, SecureHash::SHA256))
        addDefaultSerializer(CordaX500Name::class.java, EncodedSerializer({ it.toString().toByteArray(Charsets.UTF_8) }) { CordaX500Name.parse(String(it, Charsets.UTF_8)) })
    }

    private fun x509Factory(): CertificateFactory = CertificateFactory.getInstance("X.509")

    /** The class tag written for [type]. */
    private fun canonicalType(type: Class<*>): Class<*> = when {
        List::class.java.isAssignableFrom(type) -> ArrayList::class.java
        Set::class.java.isAssignableFrom(type) -> LinkedHashSet::class.java
        Map::class.java.isAssignableFrom(type) -> LinkedHashMap::class.java
        Collection::class.java.isAssignableFrom(type) -> ArrayList::class.java
        else -> listOf(PublicKey::class.java, X509Certificate::class.java, X509CRL::class.java, CertPath::class.java,
                PKCS10CertificationRequest::class.java).firstOrNull { it.isAssignableFrom(type) } ?: type
    }

    /** Tags every class by its canonical type's full name, with no per-stream state. */
    private class CanonicalClassResolver : DefaultClassResolver() {
        override fun writeClass(output: Output, type: Class<*>?): Registration? = super.writeClass(output, type?.let(::canonicalType))

        /** Enums by constant name (Kryo's own default for enums would take precedence over an added one). */
        @Suppress("UNCHECKED_CAST")
        override fun registerImplicit(type: Class<*>): Registration =
                if (type.isEnum) register(Registration(type, EnumNameSerializer(type as Class<out Enum<*>>), NAME.toInt())) else super.registerImplicit(type)

        override fun writeName(output: Output, type: Class<*>, registration: Registration) {
            output.writeVarInt(NAME + 2, true)
            output.writeString(type.name)
        }

        override fun readName(input: Input): Registration {
            val name = input.readString()
            val type = try {
                Class.forName(name, false, kryo.classLoader)
            } catch (e: ClassNotFoundException) {
                throw KryoException("Unable to find class: $name", e)
            }
            return kryo.getRegistration(type)
        }
    }

    private fun Kryo.encode(value: Any?): ByteArray = Output(64, -1).also { writeClassAndObject(it, value) }.toBytes()

    private val unsignedOrder = Comparator<ByteArray> { a, b -> Arrays.compareUnsigned(a, b) }

    private object ListSerializer : Serializer<Collection<Any?>>() {
        override fun write(kryo: Kryo, output: Output, collection: Collection<Any?>) {
            output.writeVarInt(collection.size, true)
            collection.forEach { kryo.writeClassAndObject(output, it) }
        }

        override fun read(kryo: Kryo, input: Input, type: Class<out Collection<Any?>>): Collection<Any?> {
            val size = input.readVarInt(true)
            return ArrayList<Any?>(size).apply { repeat(size) { add(kryo.readClassAndObject(input)) } }
        }
    }

    private object SetSerializer : Serializer<Set<Any?>>() {
        override fun write(kryo: Kryo, output: Output, set: Set<Any?>) {
            output.writeVarInt(set.size, true)
            set.map { kryo.encode(it) }.sortedWith(unsignedOrder).forEach(output::writeBytes)
        }

        override fun read(kryo: Kryo, input: Input, type: Class<out Set<Any?>>): Set<Any?> {
            val size = input.readVarInt(true)
            return LinkedHashSet<Any?>(size).apply { repeat(size) { add(kryo.readClassAndObject(input)) } }
        }
    }

    private object MapSerializer : Serializer<Map<Any?, Any?>>() {
        override fun write(kryo: Kryo, output: Output, map: Map<Any?, Any?>) {
            output.writeVarInt(map.size, true)
            map.entries.map { kryo.encode(it.key) to kryo.encode(it.value) }
                    .sortedWith(compareBy(unsignedOrder) { it.first })
                    .forEach { (key, value) -> output.writeBytes(key); output.writeBytes(value) }
        }

        override fun read(kryo: Kryo, input: Input, type: Class<out Map<Any?, Any?>>): Map<Any?, Any?> {
            val size = input.readVarInt(true)
            return LinkedHashMap<Any?, Any?>(size).apply { repeat(size) { put(kryo.readClassAndObject(input), kryo.readClassAndObject(input)) } }
        }
    }

    /** Writes a value as its length-prefixed standard encoding. */
    private class EncodedSerializer<T : Any>(private val encode: (T) -> ByteArray, private val decode: (ByteArray) -> T) : Serializer<T>(false, true) {
        override fun write(kryo: Kryo, output: Output, obj: T) {
            val bytes = encode(obj)
            output.writeVarInt(bytes.size, true)
            output.writeBytes(bytes)
        }

        override fun read(kryo: Kryo, input: Input, type: Class<out T>): T = decode(input.readBytes(input.readVarInt(true)))
    }
}
