/*
 * Maps one row of the zone table, keyed by a caller-supplied zone id, to optional host and port
 * pairs for the identity manager, the signer and two SMR plugins. It also links one-to-one to
 * identity manager and signer config rows, and cascading all operations saves or deletes those
 * rows together with the zone.
 */
package com.r3.enm.nspersistence.zoneservice

import java.time.Instant
import javax.persistence.CascadeType
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.Id
import javax.persistence.JoinColumn
import javax.persistence.OneToOne
import javax.persistence.Table

/**
 * As a data class, equality covers every column, including both linked configs. lastModified is
 * stamped when the object is built, and signerConfig alone can be reassigned afterwards.
 */
@Entity
@Table(name = "zone")
data class ZoneEntity(
        @Id
        @Column(name = "zone_id")
        val zoneId: Long,

        @Column(name = "identity_manager_host")
        val identityManagerHost: String? = null,

        @Column(name = "identity_manager_admin_port")
        val identityManagerAdminPort: Int? = null,

        @Column(name = "last_modified")
        val lastModified: Instant = Instant.now(),

        @OneToOne(cascade = [CascadeType.ALL])
        @JoinColumn(name = "identity_manager_config")
        val identityManagerConfig: IdentityManagerConfigEntity? = null,

        @Column(name = "signer_host")
        val signerHost: String? = null,

        @Column(name = "signer_admin_port")
        val signerAdminPort: Int? = null,

        @OneToOne(cascade = [CascadeType.ALL])
        @JoinColumn(name = "signer_config")
        var signerConfig: SignerConfigEntity? = null,
        @Column(name = "smr_ca_host", nullable = true)
        val smrCaPluginHost: String? = null,

        @Column(name = "smr_ca_plugin_port", nullable = true)
        val smrCaPluginPort: Int? = null,

        @Column(name = "smr_nonca_plugin_host", nullable = true)
        val smrNonCaPluginHost: String? = null,

        @Column(name = "smr_nonca_plugin_port", nullable = true)
        val smrNonCaPluginPort: Int? = null
)
