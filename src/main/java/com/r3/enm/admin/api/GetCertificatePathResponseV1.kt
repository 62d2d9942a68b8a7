package com.r3.enm.admin.api

/**
 * The encoded certificate path issued to the legal name, or null if it has none.
 */
data class GetCertificatePathResponseV1(val certificatePath: ByteArray?) : Response
