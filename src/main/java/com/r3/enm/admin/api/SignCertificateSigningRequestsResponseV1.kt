/*
 * Response giving a status plus a map from strings to asynchronous request ids.
 */
package com.r3.enm.admin.api

class SignCertificateSigningRequestsResponseV1(
        val status: String,
        val asyncRequestIds: Map<String, String>
) : Response
