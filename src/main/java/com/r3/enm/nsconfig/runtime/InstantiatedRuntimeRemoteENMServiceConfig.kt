/*
 * Builds a runtime config for a remote ENM service and keeps the UserRemoteENMServiceConfig it was
 * built from as userConfig. The class is open for subclassing.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.UserRemoteENMServiceConfig

/**
 * host and port wrap values that cannot be null, while timeout and subZoneId wrap values that may
 * be null. ssl may be null, and every argument goes in order to RuntimeRemoteENMServiceConfig.
 */
open class InstantiatedRuntimeRemoteENMServiceConfig(override val userConfig: UserRemoteENMServiceConfig,
                                                     host: AbstractPrimWrapper<String>,
                                                     port: AbstractPrimWrapper<Int>,
                                                     verbose: AbstractPrimWrapper<Boolean>,
                                                     reconnect: AbstractPrimWrapper<Boolean>,
                                                     ssl: RuntimeSSLConfig?,
                                                     timeout: AbstractPrimWrapper<Long?>,
                                                     subZoneId: AbstractPrimWrapper<Long?>) : RuntimeRemoteENMServiceConfig(host, port, verbose, reconnect, ssl, timeout, subZoneId)
