package com.r3.enm.admin.api

/**
 * Response pairing raw revocation-list bytes with a crlHash string; both may be null.
 */
data class GetCurrentCertificateRevocationListResponseV1 (
    val crl: ByteArray?,
    val crlHash: String?
): Response
