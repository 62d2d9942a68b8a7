package com.r3.enm.services.networkmap.webservice

import javax.servlet.http.HttpServletRequest

/**
 * Header names are tried in order; the first one present wins, null when none is sent.
 */
fun HttpServletRequest.getCordaPlatformVersion(): String? {
    return NetworkMapRESTProtocol.PLATFORM_VERSION_HEADER.mapNotNull { getHeader(it) }.firstOrNull()
}

fun HttpServletRequest.getCordaClientVersion(): String? {
    return NetworkMapRESTProtocol.CLIENT_VERSION_HEADER.mapNotNull { getHeader(it) }.firstOrNull()
}
