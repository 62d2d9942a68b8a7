package com.r3.enm.nswebservice

import java.time.Instant

/**
 * What the status endpoint reports: when the server started.
 */
data class NetworkManagementServerStatus(val serverStartTime: Instant = Instant.now())
