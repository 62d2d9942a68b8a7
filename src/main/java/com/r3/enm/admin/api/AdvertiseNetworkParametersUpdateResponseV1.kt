package com.r3.enm.admin.api

/**
 * The response to [AdvertiseNetworkParametersUpdateRequestV1].
 */
class AdvertiseNetworkParametersUpdateResponseV1 : Response
