package com.r3.corda.networkmanage.common

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import net.corda.core.schemas.MappedSchema

/**
 * A running service: [start] brings it up, and [close] runs the close actions it gathered, last
 * first, once.
 */
abstract class ENMService(val name: String, override val ctx: LoggingContext) : ENMLoggable, AutoCloseable {
    abstract val schemas: Set<MappedSchema>

    val closeActions: MutableList<() -> Unit> = mutableListOf()

    private var closed = false

    abstract fun start()

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        // A copy: a start still running on another thread may add actions meanwhile.
        closeActions.toList().asReversed().forEach {
            try {
                it()
            } catch (e: Exception) {
                opsLogger.error("Failed to close part of $name: ${e.message}", e)
            }
        }
    }
}
