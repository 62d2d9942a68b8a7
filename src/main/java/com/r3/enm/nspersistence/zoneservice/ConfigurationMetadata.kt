package com.r3.enm.nspersistence.zoneservice

import java.io.Serializable

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.Id
import javax.persistence.Table

/**
 * The service a zone token was issued for; a Network Map's token also names its subzone.
 */
@Entity
@Table(name = "configuration_metadata")
class ConfigurationMetadata(
        @Id
        @Column(name = "zone_token")
        val zoneToken: String,

        @Enumerated(EnumType.STRING)
        @Column(name = "service_type", nullable = false)
        val serviceType: ConfigurationService,

        @Column(name = "subzone_id")
        val subZoneId: Long?
) : Serializable
