/*
 * Entry point: sets up logging and serialization, then hands the command-line arguments to
 * RunAngelCommand through commandLineRunExitOnError.
 */
@file:JvmName("MainKt")

package com.r3.enm.services.angel

import com.r3.corda.networkmanage.common.serialization.initialiseSerialization
import com.r3.corda.networkmanage.common.utils.commandLineRunExitOnError
import com.r3.enm.logging.LogDestination
import com.r3.enm.logging.LoggerType
import com.r3.enm.logging.LoggingConfig

const val NAME = "angel-service"

fun main(args: Array<String>) {
    initLogging()
    initialiseSerialization()
    commandLineRunExitOnError(RunAngelCommand(), *args)
}

private fun initLogging() {
    // Set before the LoggingConfig calls; ops logs go to file, while dev logging gets no
    // destinations.
    System.setProperty("service-name", NAME)

    LoggingConfig(LoggerType.OPS, NAME, setOf(LogDestination.FILE))
    LoggingConfig(LoggerType.DEV, NAME, emptySet())
}
