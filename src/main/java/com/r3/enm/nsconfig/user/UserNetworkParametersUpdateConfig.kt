package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.InstantiatedRuntimeNetworkParametersUpdateConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeNetworkParametersUpdateConfig
import java.time.Instant

/**
 * A network parameters update as the nodes see it: what changes, and by when they must accept.
 */
data class UserNetworkParametersUpdateConfig(
        val description: String,
        val updateDeadline: Instant
) : RuntimeConfigInstantiable<RuntimeNetworkParametersUpdateConfig>() {
    override fun instantiate(context: ConfigContext): RuntimeNetworkParametersUpdateConfig =
            InstantiatedRuntimeNetworkParametersUpdateConfig(this, PrimWrapper.setTo(description), PrimWrapper.setTo(updateDeadline))
}
