/*
 * Response with two nullable strings: the signer config and a zone token.
 */
package com.r3.enm.admin.api

data class GetSignerConfigResponseV1(val signerConfig: String?, val zoneToken: String?) : Response
