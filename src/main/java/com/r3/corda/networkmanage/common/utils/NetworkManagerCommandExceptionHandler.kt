/*
 * Picocli handler for failures thrown during command execution: when an exit code is configured,
 * the exception is passed to the thread's default uncaught handler and the process exits with that
 * code; otherwise the exception is rethrown.
 */
package com.r3.corda.networkmanage.common.utils

import picocli.CommandLine.DefaultExceptionHandler
import picocli.CommandLine.ExecutionException
import picocli.CommandLine.ParseResult

class NetworkManagerCommandExceptionHandler<R> : DefaultExceptionHandler<R>() {

    override fun handleExecutionException(ex: ExecutionException, parseResult: ParseResult): R? {
        if (hasExitCode()) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex)
            exit(this.exitCode())
        }
        throw ex
    }

    /**
     * Picocli's fluent configuration methods return self(), so overriding it keeps the chained
     * type as this subclass.
     */
    override fun self(): NetworkManagerCommandExceptionHandler<R> {
        return this
    }
}
