/*
 * Runtime settings for a signing task whose type is fixed to network-parameters signing. The key
 * alias, service locations, optional schedule and plugin are passed unchanged to the shared task
 * base.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.user.signingservice.SigningType
import com.r3.enm.nsconfig.user.signingservice.UserNetworkParametersSigningTaskConfig

/**
 * The type always comes from SigningType.NETWORK_PARAMETERS. schedule defaults to null, but plugin
 * has no default, so callers must pass it even when it is null.
 */
class RuntimeNetworkParametersSigningTaskConfig(
        override val userConfig: UserNetworkParametersSigningTaskConfig,
        signingKeyAlias: AbstractPrimWrapper<String?>,

        serviceLocation: List<RuntimeRemoteENMServiceConfig>,
        schedule: RuntimeScheduleConfiguration? = null,
        plugin: RuntimeSigningPluginConfig?) : RuntimeSigningTaskConfig(
        PrimWrapper.setTo(SigningType.NETWORK_PARAMETERS),
        signingKeyAlias,
        serviceLocation,
        schedule,
        plugin)
