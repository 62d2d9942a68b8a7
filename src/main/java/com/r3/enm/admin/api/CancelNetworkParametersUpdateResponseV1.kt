package com.r3.enm.admin.api

/**
 * The response to [CancelNetworkParametersUpdateRequestV1].
 */
class CancelNetworkParametersUpdateResponseV1 : Response
