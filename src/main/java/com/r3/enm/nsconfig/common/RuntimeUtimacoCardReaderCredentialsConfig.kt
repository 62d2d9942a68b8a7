/*
 * Abstract Utimaco card reader credentials, supplying the required username and adding a device
 * wrapper that may not hold null.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper

abstract class RuntimeUtimacoCardReaderCredentialsConfig(
    override val username: AbstractPrimWrapper<String?>,
    val device: AbstractPrimWrapper<String>
) : RuntimeUtimacoCredentialsConfig()
