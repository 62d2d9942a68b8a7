/*
 * Carries the network parameters signing status, which may be null.
 */
package com.r3.enm.admin.api

import com.r3.enm.signingpluginapi.common.SigningStatus

class FetchNetworkParametersSigningStatusResponseV1(val status: SigningStatus?) : Response
