package com.r3.corda.networkmanage.signer.process

import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.corda.networkmanage.common.signer.SigningDelayedException
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext

/**
 * Fetches what is to be signed, signs it with [signer] (or a signing plugin when there is none) and
 * hands it back: interactively from the shell, or headless on a schedule.
 */
abstract class SigningTask(val signer: Signer?, override val ctx: LoggingContext) : ENMLoggable {
    abstract fun run(renderer: Renderer)

    abstract fun runHeadless(renderer: Renderer)

    /**
     * Reports a failure of an interactive step: a delayed signing as pending under its request id,
     * anything else as an error.
     */
    fun processError(e: Exception, renderer: Renderer) {
        if (e is SigningDelayedException) {
            renderer.printLine("Signing is pending, request id ${e.requestId}")
        } else {
            opsLogger.error("Signing failed: ${e.message}", e)
            renderer.printError(e)
        }
    }
}
