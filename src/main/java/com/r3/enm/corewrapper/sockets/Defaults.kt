package com.r3.enm.corewrapper.sockets

import java.time.Duration

/**
 * How long a socket call waits for the connection or the answer when no timeout is configured.
 */
val DEFAULT_TIMEOUT: Duration = Duration.ofSeconds(30)
