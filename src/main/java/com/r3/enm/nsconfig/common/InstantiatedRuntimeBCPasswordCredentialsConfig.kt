/*
 * Concrete runtime password credentials whose user config is a local key store config rather than
 * a dedicated credentials config.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.user.signingservice.UserLocalKeyStoreConfig

class InstantiatedRuntimeBCPasswordCredentialsConfig(
    override val userConfig: UserLocalKeyStoreConfig,
    password: AbstractPrimWrapper<String>
) : RuntimeBCPasswordCredentialsConfig(
    password
)
