/*
 * Pairs a user socket config with its resolved port, verbose and reconnect flags and optional SSL
 * block.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.UserSocketConfig

/**
 * ssl is a bare nullable object, not a wrapper, so a null is passed through as is.
 */
class InstantiatedRuntimeSocketConfig(
        override val userConfig: UserSocketConfig,
        port: AbstractPrimWrapper<Int>,
        verbose: AbstractPrimWrapper<Boolean>,
        reconnect: AbstractPrimWrapper<Boolean>,
        ssl: RuntimeSSLConfig?
) : RuntimeSocketConfig(
        port = port,
        verbose = verbose,
        reconnect = reconnect,
        ssl = ssl
)
