/*
 * Carries the certificate revocation list issuers, each as a string.
 */
package com.r3.enm.admin.api

data class GetCertificateRevocationListIssuersResponseV1(val issuers: List<String>) : Response
