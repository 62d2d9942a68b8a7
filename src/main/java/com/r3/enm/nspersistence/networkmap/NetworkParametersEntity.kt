package com.r3.enm.nspersistence.networkmap

import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.core.serialization.SerializedBytes
import net.corda.core.serialization.deserialize
import java.time.Instant
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.Lob
import javax.persistence.Table

/**
 * A set of network parameters in serialized form, stored under the hex SHA-256 of those bytes, the
 * hash network maps and updates refer to. The signature is null until the parameters are signed.
 */
@Entity
@Table(name = "network_parameters")
class NetworkParametersEntity(
        @Id
        @Column(name = "hash", length = 64, nullable = false)
        val hash: String,

        @Column(name = "created_time", nullable = false)
        val createdTime: Instant,

        @Lob
        @Column(name = "parameters_bytes", nullable = false)
        val parametersBytes: ByteArray,

        /**
         * The serialized [DigitalSignatureWithCert].
         */
        @Lob
        @Column(name = "signature_bytes")
        var signatureBytes: ByteArray?
) {
    val networkParameters: NetworkParameters get() = parametersBytes.deserialize()

    val isSigned: Boolean get() = signatureBytes != null

    fun toSignedNetworkParameters(): SignedDataWithCert<NetworkParameters>? =
            signatureBytes?.let { SignedDataWithCert(SerializedBytes(parametersBytes), it.deserialize<DigitalSignatureWithCert>()) }
}
