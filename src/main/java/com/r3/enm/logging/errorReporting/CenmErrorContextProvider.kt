package com.r3.enm.logging.errorReporting

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsdefaults.DOCS_URL

/**
 * Sets up the reporting of coded errors for a service: each reported code is looked up under
 * [DOCS_URL].
 */
object CenmErrorContextProvider {
    fun initialiseErrorReporting(ctx: LoggingContext) {
        ctx.ops.info("Error codes reported by this service are described at $DOCS_URL")
    }
}
