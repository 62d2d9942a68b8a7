// Stand-in for the ledger platform's net.corda.client.jackson.internal API: a Jackson module for
// the platform's value types.
package net.corda.client.jackson.internal

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer
import net.corda.core.crypto.Crypto
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.utilities.NetworkHostAndPort
import java.security.PublicKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Writes CordaX500Name, SecureHash and NetworkHostAndPort as their string forms, PublicKey as
 * base64 X.509 SubjectPublicKeyInfo and X509Certificate as base64 DER, and reads them back.
 * Party and other data classes built from these need nothing more.
 */
class CordaModule : SimpleModule("CordaModule") {
    init {
        addText(CordaX500Name::class.java, CordaX500Name::parse)
        addText(SecureHash::class.java, SecureHash::parse)
        addText(SecureHash.SHA256::class.java, SecureHash::parse)
        addText(NetworkHostAndPort::class.java, NetworkHostAndPort::parse)
        addBinary(PublicKey::class.java, PublicKey::getEncoded, Crypto::decodePublicKey)
        addBinary(X509Certificate::class.java, X509Certificate::getEncoded) {
            CertificateFactory.getInstance("X.509").generateCertificate(it.inputStream()) as X509Certificate
        }
    }

    private fun <T : Any> addText(type: Class<T>, parse: (String) -> T) {
        addSerializer(type, ToStringSerializer.instance)
        addDeserializer(type, object : FromStringDeserializer<T>(type) {
            override fun _deserialize(value: String, ctxt: DeserializationContext): T = parse(value)
        })
    }

    private fun <T : Any> addBinary(type: Class<T>, encode: (T) -> ByteArray, decode: (ByteArray) -> T) {
        addSerializer(type, object : StdSerializer<T>(type) {
            override fun serialize(value: T, gen: JsonGenerator, provider: SerializerProvider) = gen.writeBinary(encode(value))
        })
        addDeserializer(type, object : StdDeserializer<T>(type) {
            override fun deserialize(parser: JsonParser, ctxt: DeserializationContext): T = decode(parser.binaryValue)
        })
    }
}
