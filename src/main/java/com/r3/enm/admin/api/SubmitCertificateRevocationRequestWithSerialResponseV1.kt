/*
 * Response with no fields, adding nothing to the Response type.
 */
package com.r3.enm.admin.api

class SubmitCertificateRevocationRequestWithSerialResponseV1 : Response
