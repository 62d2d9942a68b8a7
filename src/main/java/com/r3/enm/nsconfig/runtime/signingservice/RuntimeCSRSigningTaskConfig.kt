/*
 * Runtime config for a CSR signing task. The base RuntimeSigningTaskConfig always receives a type
 * of SigningType.CSR, while the signing key alias, service locations, schedule and plugin are
 * passed through unchanged.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.nsconfig.user.signingservice.UserCSRSigningTaskConfig
import java.net.URL

/**
 * Unlike the CRL task, schedule has no default here, so every caller must pass it, even when the
 * value is null. validDays wraps an Int, and crlDistributionPoint may wrap a null URL.
 */
class RuntimeCSRSigningTaskConfig(
    override val userConfig: UserCSRSigningTaskConfig,
    signingKeyAlias: AbstractPrimWrapper<String?>,
    serviceLocation: List<RuntimeRemoteENMServiceConfig>,
    schedule: RuntimeScheduleConfiguration?,
    val crlDistributionPoint: AbstractPrimWrapper<URL?>,
    val validDays: AbstractPrimWrapper<Int>,
    plugin: RuntimeSigningPluginConfig?
) : RuntimeSigningTaskConfig(
    type = PrimWrapper.setTo(SigningType.CSR),
    signingKeyAlias = signingKeyAlias,
    serviceLocation = serviceLocation,
    schedule = schedule,
    plugin = plugin
)
