package com.r3.enm.model

import java.security.cert.CertPath

import net.corda.core.serialization.CordaSerializable

/**
 * The certificate issued for a signed CSR: its current status and its certificate path, node
 * certificate first. Crosses the wire inside CertificateSigningRequestJson.
 */
@CordaSerializable
data class CertificateData(
        val certStatus: CertificateStatus,
        val certPath: CertPath
)
