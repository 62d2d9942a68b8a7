/*
 * Response holding the revocation list as raw bytes, or null.
 */
package com.r3.enm.admin.api

data class GetCertificateRevocationListResponseV1 (
    val crl: ByteArray?
): Response
