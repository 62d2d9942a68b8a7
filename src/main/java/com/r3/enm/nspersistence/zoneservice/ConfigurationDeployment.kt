package com.r3.enm.nspersistence.zoneservice

import com.r3.enm.model.ConfigurationStatus

import java.io.Serializable
import java.time.Instant

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Table

/**
 * One deployment of the configuration under a zone token: the SHA-256 hash (hex) of the
 * configuration text handed out, when it was handed out, and the status the service reported, with
 * its time.
 */
@Entity
@Table(name = "configuration_deployment")
class ConfigurationDeployment(
        @Id
        @GeneratedValue(strategy = GenerationType.SEQUENCE)
        val id: Long?,

        // The queries name this property, so it keeps the column's spelling.
        @Column(name = "zone_token", nullable = false)
        val zone_token: String,

        @Enumerated(EnumType.STRING)
        @Column(name = "status")
        var status: ConfigurationStatus?,

        @Column(name = "config_hash", nullable = false)
        val configHash: String,

        @Column(name = "created", nullable = false)
        val created: Instant,

        @Column(name = "deployed")
        var deployed: Instant? = null
) : Serializable
