/*
 * Runtime settings for a signing task whose type is fixed to network-map signing. The key alias,
 * service locations, optional schedule and plugin are passed unchanged to the shared task base.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.nsconfig.user.signingservice.UserNetworkMapSigningTaskConfig

/**
 * Callers never choose the type: it is always built from SigningType.NETWORK_MAP through
 * PrimWrapper.setTo.
 */
class RuntimeNetworkMapSigningTaskConfig(
        override val userConfig: UserNetworkMapSigningTaskConfig,
        signingKeyAlias: AbstractPrimWrapper<String?>,

        serviceLocation: List<RuntimeRemoteENMServiceConfig>,
        schedule: RuntimeScheduleConfiguration? = null,
        plugin: RuntimeSigningPluginConfig?) : RuntimeSigningTaskConfig(
        PrimWrapper.setTo(SigningType.NETWORK_MAP),
        signingKeyAlias,
        serviceLocation,
        schedule,
        plugin)
