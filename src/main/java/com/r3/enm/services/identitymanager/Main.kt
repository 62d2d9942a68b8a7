/*
 * Entry point for the identity manager: it sets up logging, serialization and crypto providers,
 * then hands the arguments to the command runner.
 */
package com.r3.enm.services.identitymanager

import com.r3.corda.networkmanage.common.serialization.initialiseSerialization
import com.r3.corda.networkmanage.common.utils.commandLineRunExitOnError
import com.r3.enm.logging.LogDestination
import com.r3.enm.logging.LoggerType
import com.r3.enm.logging.LoggingConfig
import net.corda.core.crypto.Crypto

fun main(args: Array<String>) {
    initLogging()
    initialiseSerialization()
    Crypto.registerProviders()
    RunIdentityManagerCommand().commandLineRunExitOnError(*args)
}

private fun initLogging() {
    System.setProperty("service-name", NAME)
    LoggingConfig(LoggerType.OPS, NAME, setOf(LogDestination.FILE))
    LoggingConfig(LoggerType.AUDIT, NAME, setOf(LogDestination.FILE))
    // DEV logging gets no destinations, while OPS and AUDIT write to file.
    LoggingConfig(LoggerType.DEV, NAME, emptySet())
}

const val NAME = "identity-manager"
