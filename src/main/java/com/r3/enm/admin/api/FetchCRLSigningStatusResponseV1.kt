/*
 * Carries the CRL signing request's status, which may be null.
 */
package com.r3.enm.admin.api

import com.r3.enm.signingpluginapi.common.SigningStatus

class FetchCRLSigningStatusResponseV1(val status: SigningStatus?) : Response
