/*
 * Wraps Corda's outstanding-database-changes exception in a same-named DatabaseMigrationException
 * whose message swaps node-specific migration advice for advice aimed at the service.
 */
package com.r3.cordacrossports

import net.corda.nodeapi.internal.persistence.DatabaseMigrationException

class OutstandingDatabaseChangesException(e: net.corda.nodeapi.internal.persistence.OutstandingDatabaseChangesException) : DatabaseMigrationException(rewriteToENMErrorMessageTo(e.message!!)) {
    companion object {
        /**
         * Replaces each exact occurrence of the node advice sentence; a message without it comes
         * back unchanged.
         */
        fun rewriteToENMErrorMessageTo(msg: String): String {
            val cordaNodeExceptionAdvice = "Node is configured with option database.runMigration=false or the most recent Database Management Tool has not been run."
            val cenmExceptionAdvice = "Please run the service with database.runMigration=true."
            return msg.replace(cordaNodeExceptionAdvice, cenmExceptionAdvice)
        }
    }
}
