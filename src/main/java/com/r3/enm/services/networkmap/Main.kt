/*
 * Starts the network map service: sets up file logging, serialization and crypto providers, then
 * passes the command-line arguments to RunNetworkMapCommand through commandLineRunExitOnError.
 */
package com.r3.enm.services.networkmap

import com.r3.corda.networkmanage.common.serialization.initialiseSerialization
import com.r3.corda.networkmanage.common.utils.commandLineRunExitOnError
import com.r3.enm.logging.LogDestination
import com.r3.enm.logging.LoggerType
import com.r3.enm.logging.LoggingConfig
import net.corda.core.crypto.Crypto

const val NAME = "network-map"

/* Entry point to the network map service. */
fun main(args: Array<String>) {
    initLogging()
    initialiseSerialization()
    Crypto.registerProviders()
    commandLineRunExitOnError(RunNetworkMapCommand(), *args)
}

private fun initLogging() {
    System.setProperty("service-name", NAME)
    LoggingConfig(LoggerType.OPS, NAME, setOf(LogDestination.FILE))
    LoggingConfig(LoggerType.AUDIT, NAME, setOf(LogDestination.FILE))
    // DEV logging gets an empty destination set, while OPS and AUDIT write to file.
    LoggingConfig(LoggerType.DEV, NAME, emptySet())
}
