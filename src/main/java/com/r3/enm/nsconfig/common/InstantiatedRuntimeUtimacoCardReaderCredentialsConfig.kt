/*
 * Concrete runtime Utimaco card reader credentials, pairing the user config with a username
 * wrapper that may hold null.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.PrimWrapper

/**
 * The device is a PrimWrapper of a non-null String and is exposed by the parent as
 * AbstractPrimWrapper.
 */
class InstantiatedRuntimeUtimacoCardReaderCredentialsConfig(
    override val userConfig: UserUtimacoCardReaderCredentialsConfig,
    username: AbstractPrimWrapper<String?>,
    device: PrimWrapper<String>
) : RuntimeUtimacoCardReaderCredentialsConfig(
    username,
    device
)
