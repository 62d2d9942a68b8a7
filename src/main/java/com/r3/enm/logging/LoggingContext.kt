/*
 * Keeps a named logging scope that builds one wrapper per logger type. Sub and child scopes share
 * its wrapper factory. A sub scope keeps the path name and adds only a label, while a child scope
 * extends the path name. Each scope works out its dotted label path once, during construction,
 * from the parent's path, which is already computed by then.
 */
package com.r3.enm.logging

class LoggingContext(
        val pathName: String,
        private var label: String = "",
        private val parent: LoggingContext? = null,
        private val wrapperFactory: ILoggingContextWrapperFactory = LoggingContextWrapperFactory()
) {


    /**
     * Each wrapper is built on first access and then reused, so later accesses return the same
     * instance for this context.
     */
    val console: ILoggingContextWrapper by lazy {
        wrapperFactory.create(this, pathName, LoggerType.CONSOLE)
    }
    val ops: ILoggingContextWrapper by lazy {
        wrapperFactory.create(this, pathName, LoggerType.OPS)
    }
    val audit: ILoggingContextWrapper by lazy {
        wrapperFactory.create(this, pathName, LoggerType.AUDIT)
    }
    val dev: ILoggingContextWrapper by lazy {
        wrapperFactory.create(this, pathName, LoggerType.DEV)
    }

    val contextPath: String? = buildContextPath()


    fun subContext(label: String) = LoggingContext(pathName, label, this, wrapperFactory)

    fun childContext(label: String = "", childPathName: String): LoggingContext {

        val childPath = when {
            // For example, path "ops" with child "db" gives "ops/db". A child name equal to the
            // current path reuses that path unchanged.
            pathName != childPathName -> "$pathName/$childPathName"
            else -> pathName
        }
        return LoggingContext(childPath, label, this, wrapperFactory)
    }

    // Dot-separated label chain; a parent with a blank label starts a new chain
    private fun buildContextPath(): String? {
        return when {
            // For example, parent "a" with label "b" gives "a.b". A blank label under "a" gives
            // "a". Any label under a blank-labelled parent gives just that label.
            parent == null || parent.label.isBlank() -> label
            label.isNotBlank() -> "${parent.contextPath}.$label"
            else -> parent.contextPath.toString()
        }
    }

    fun withLoggers(vararg loggers: ILoggingContextWrapper): Set<ILoggingContextWrapper> {
        return loggers.toSet()
    }
}
