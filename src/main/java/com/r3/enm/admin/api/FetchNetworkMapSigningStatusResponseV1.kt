/*
 * Carries the network map signing status, which may be null.
 */
package com.r3.enm.admin.api

import com.r3.enm.signingpluginapi.common.SigningStatus

class FetchNetworkMapSigningStatusResponseV1(val status: SigningStatus?) : Response
