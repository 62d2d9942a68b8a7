/*
 * Describes one workflow by its alias, listener socket and service type, each value held in a
 * wrapper.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.ConfigFileServiceType

abstract class RuntimeIMServiceConfig constructor(
        val alias: AbstractPrimWrapper<String>,
        val enmListener: RuntimeSocketConfig,
        type: AbstractPrimWrapper<out ConfigFileServiceType>
):RuntimeConfig(){
    /**
     * Accepts a wrapper of any subtype but exposes it as the invariant type through an unchecked
     * cast, which generic erasure leaves unchecked at runtime.
     */
    val type = type as AbstractPrimWrapper<ConfigFileServiceType>
    constructor(alias: String,
                enmListener: RuntimeSocketConfig,
                type: ConfigFileServiceType
                ):this(
            alias = PrimWrapper.setTo(alias),
            enmListener = enmListener,
            type = PrimWrapper.setTo(type)
    )
}
