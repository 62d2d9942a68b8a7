/*
 * Response with three nullable strings: the signer config, its status and a zone token.
 */
package com.r3.enm.admin.api

data class GetSignerConfigAndStatusResponseV1(val signerConfig: String?, val signerConfigStatus: String?, val zoneToken: String?) : Response
