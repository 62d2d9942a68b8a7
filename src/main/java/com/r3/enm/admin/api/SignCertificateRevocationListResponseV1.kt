/*
 * Response giving a required status and an optional asynchronous request id.
 */
package com.r3.enm.admin.api

class SignCertificateRevocationListResponseV1(
        val status: String,
        val asyncRequestId: String?
) : Response
