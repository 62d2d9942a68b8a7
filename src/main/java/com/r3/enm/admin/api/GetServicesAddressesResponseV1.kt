/*
 * Response holding six socket addresses, each of them nullable, so any one of them may be absent
 * from a result.
 */
package com.r3.enm.admin.api

import java.net.InetSocketAddress

data class GetServicesAddressesResponseV1(
    val rbac: InetSocketAddress?,
    val identityManager: InetSocketAddress?,
    val networkMap: InetSocketAddress?,
    val signer: InetSocketAddress?,
    val smrCa: InetSocketAddress?,
    val smrNonCa: InetSocketAddress?
) : Response
