package com.r3.enm.admin.api

/**
 * The response to [ExecuteNetworkParametersUpdateRequestV1].
 */
class ExecuteNetworkParametersUpdateResponseV1 : Response
