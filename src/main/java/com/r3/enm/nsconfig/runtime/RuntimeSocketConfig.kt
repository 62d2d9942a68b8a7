package com.r3.enm.nsconfig.runtime

/**
 * A runtime config for configs which read data from socket connections.
 */
abstract class RuntimeSocketConfig(
        val port: AbstractPrimWrapper<Int>,
        val verbose: AbstractPrimWrapper<Boolean>,
        val reconnect: AbstractPrimWrapper<Boolean>,
        val ssl: RuntimeSSLConfig?
): RuntimeConfig()
