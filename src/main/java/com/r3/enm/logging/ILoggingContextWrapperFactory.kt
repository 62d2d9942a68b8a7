/*
 * Builds an ILoggingContextWrapper for a context, path name and LoggerType.
 */
package com.r3.enm.logging

interface ILoggingContextWrapperFactory {
    fun create(ctx: LoggingContext, pathName: String, loggerType: LoggerType): ILoggingContextWrapper
}
