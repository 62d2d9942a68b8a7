/*
 * Maps one stored network map row to JPA and turns its stored bytes back into Corda objects. The
 * map bytes and the signature bytes are kept in separate columns, and the signed form is rebuilt
 * by pairing them. Each row must point, through a many-to-one join, at the network parameters row
 * whose hash the map refers to.
 */
package com.r3.enm.nspersistence.networkmap

import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.serialization.SerializedBytes
import net.corda.core.serialization.deserialize
import net.corda.nodeapi.internal.network.NetworkMap
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.Lob
import javax.persistence.ManyToOne
import javax.persistence.Table

/**
 * A signed network map in serialized form. The network id is null for the public network; the
 * newest row of a network is its current map.
 */
@Entity
@Table(name = "network_map")
class NetworkMapEntity(
        @Id
        @GeneratedValue(strategy = GenerationType.SEQUENCE)
        @Column(name = "id")
        val id: Long? = null,

        @Column(name = "network_id", length = 64)
        val networkId: String?,

        @Lob
        @Column(name = "network_map_bytes", nullable = false)
        val networkMapBytes: ByteArray,

        /**
         * The serialized [DigitalSignatureWithCert] over [networkMapBytes].
         */
        @Lob
        @Column(name = "signature_bytes", nullable = false)
        val signatureBytes: ByteArray,

        @ManyToOne(optional = false)
        @JoinColumn(name = "network_parameters_hash", nullable = false)
        val networkParameters: NetworkParametersEntity
) {
    /**
     * Deserializes the stored bytes on every read and caches nothing, so each access repeats the
     * work.
     */
    val networkMap: NetworkMap get() = networkMapBytes.deserialize()

    /**
     * Wraps the raw map bytes unchanged, so the signature made over exactly those bytes can still
     * be checked; only the signature is deserialized.
     */
    fun toSignedNetworkMap(): SignedDataWithCert<NetworkMap> =
            SignedDataWithCert(SerializedBytes(networkMapBytes), signatureBytes.deserialize<DigitalSignatureWithCert>())
}
