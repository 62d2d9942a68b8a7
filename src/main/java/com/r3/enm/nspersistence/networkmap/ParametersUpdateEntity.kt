/*
 * Stores a planned switch of network parameters as a JPA row. It holds a generated id, a required
 * link to the target parameters row, a description and a deadline. Its status starts as NEW and
 * can be changed on the managed entity. toParametersUpdate turns the row into Corda's
 * ParametersUpdate message.
 */
package com.r3.enm.nspersistence.networkmap

import com.r3.enm.servicesapi.networkmap.UpdateStatus
import net.corda.core.crypto.SecureHash
import net.corda.nodeapi.internal.network.ParametersUpdate
import java.time.Instant
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.ManyToOne
import javax.persistence.Table

/**
 * A scheduled switch of the network to new parameters.
 */
@Entity
@Table(name = "parameters_update")
class ParametersUpdateEntity(
        @Id
        @GeneratedValue(strategy = GenerationType.SEQUENCE)
        @Column(name = "id")
        val id: Long? = null,

        @ManyToOne(optional = false)
        @JoinColumn(name = "network_parameters_hash", nullable = false)
        val networkParameters: NetworkParametersEntity,

        @Column(name = "description", length = 1024, nullable = false)
        val description: String,

        @Column(name = "update_deadline", nullable = false)
        val updateDeadline: Instant,

        @Enumerated(EnumType.STRING)
        @Column(name = "status", length = 16, nullable = false)
        var status: UpdateStatus = UpdateStatus.NEW
) {
    /**
     * Parses the hex hash kept as the parameters row's id back into a SecureHash, so that stored
     * hash must be valid hex for the parse to succeed.
     */
    fun toParametersUpdate(): ParametersUpdate = ParametersUpdate(SecureHash.parse(networkParameters.hash), description, updateDeadline)
}
