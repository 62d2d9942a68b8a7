/*
 * Maps one row of the subzone table to a JPA entity. The row holds a network map host and its
 * admin port, a label with its colour, a last-modified time, and optional one-to-one links to a
 * network map config and a network parameters config.
 */
package com.r3.enm.nspersistence.zoneservice

import java.io.Serializable
import java.time.Instant

import javax.persistence.CascadeType
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.OneToOne
import javax.persistence.Table

/**
 * Both links cascade every operation, so persisting, merging or removing a subzone does the same
 * to its linked config rows. lastModified is set when the object is built, not when it is saved.
 * id has no default, so callers must always supply a value.
 */
@Entity
@Table(name = "subzone")
data class SubzoneEntity(
        @Id
        @Column(name = "subzone_id")
        @GeneratedValue(strategy = GenerationType.SEQUENCE)
        val id: Long,

        @Column(name = "network_map_host", nullable = false)
        val networkMapHost: String,

        @Column(name = "network_map_admin_port", nullable = false)
        val networkMapAdminPort: Int,

        @Column(name = "last_modified")
        val lastModified: Instant = Instant.now(),

        @OneToOne(cascade = [CascadeType.ALL])
        @JoinColumn(name = "network_map_config")
        var networkMapConfig: NetworkMapConfigEntity?,

        @OneToOne(cascade = [CascadeType.ALL])
        @JoinColumn(name = "network_parameters")
        var networkParameters: NetworkParametersConfigEntity?,

        @Column(name = "label", nullable = false)
        var label: String,

        @Column(name = "label_color", nullable = false)
        var labelColor: String) : Serializable
