/*
 * Builds a remote auth service runtime config and keeps the UserRemoteAuthServiceConfig it was
 * built from as userConfig.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.UserRemoteAuthServiceConfig
import java.time.Duration

/**
 * The arguments go in order to RuntimeRemoteAuthServiceConfig. trustStore may be null, and host,
 * port, issuer and leeway wrap values that may be null.
 */
open class InstantiatedRuntimeRemoteAuthServiceConfig(
        override val userConfig: UserRemoteAuthServiceConfig,
        disableAuthentication: AbstractPrimWrapper<Boolean>,
        host: AbstractPrimWrapper<String?>,
        port: AbstractPrimWrapper<Int?>,
        verbose: AbstractPrimWrapper<Boolean>,
        reconnect: AbstractPrimWrapper<Boolean>,
        trustStore: RuntimeSSLTrustStoreConfig?,
        issuer: AbstractPrimWrapper<String?>,
        leeway: AbstractPrimWrapper<Duration?>): RuntimeRemoteAuthServiceConfig(disableAuthentication, host, port, verbose, reconnect, trustStore, issuer, leeway)
