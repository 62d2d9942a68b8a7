/*
 * Runtime config for a CRL signing task. The base RuntimeSigningTaskConfig always receives a type
 * of SigningType.CRL, so callers cannot choose it. The signing key alias, service locations,
 * schedule and plugin are passed through unchanged.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.nsconfig.user.signingservice.UserCRLSigningTaskConfig
import java.net.URL

/**
 * crlDistributionPoint may wrap a null URL, and updatePeriod wraps a Long. schedule defaults to
 * null, but plugin has no default, so callers must pass it explicitly even though it is nullable.
 */
class RuntimeCRLSigningTaskConfig(
    override val userConfig: UserCRLSigningTaskConfig,
    signingKeyAlias: AbstractPrimWrapper<String?>,
    serviceLocation: List<RuntimeRemoteENMServiceConfig>,
    schedule: RuntimeScheduleConfiguration? = null,
    val crlDistributionPoint: AbstractPrimWrapper<URL?>,
    val updatePeriod: AbstractPrimWrapper<Long>,
    plugin: RuntimeSigningPluginConfig?
) : RuntimeSigningTaskConfig(
    type = PrimWrapper.setTo(SigningType.CRL),
    signingKeyAlias = signingKeyAlias,
    serviceLocation = serviceLocation,
    schedule = schedule,
    plugin = plugin
)
