/*
 * Concrete runtime Gemalto password credentials, tying the user config to a key store name and a
 * password wrapper.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.PrimWrapper

/**
 * The key store is a PrimWrapper handed to a parent expecting AbstractPrimWrapper, while the
 * password wrapper may hold null.
 */
class InstantiatedRuntimeGemaltoPasswordCredentialsConfig(
    override val userConfig: UserGemaltoPasswordCredentialsConfig,
    keyStore: PrimWrapper<String>,
    password: AbstractPrimWrapper<String?>
) : RuntimeGemaltoPasswordCredentialsConfig(
    keyStore,
    password
)
