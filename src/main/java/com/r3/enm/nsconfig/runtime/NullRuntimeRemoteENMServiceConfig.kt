/*
 * Singleton TestRuntimeRemoteENMServiceConfig whose wrappers are all built with setTo, so each
 * reports explicitly set even where its data is null; the fifth argument is a bare null.
 */
package com.r3.enm.nsconfig.runtime

object NullRuntimeRemoteENMServiceConfig : TestRuntimeRemoteENMServiceConfig(
            PrimWrapper.setTo(""),
            PrimWrapper.setTo(-1),
            PrimWrapper.setTo(false),
            PrimWrapper.setTo(false),
            null,
            PrimWrapper.setTo(null),
            PrimWrapper.setTo(null)
)
