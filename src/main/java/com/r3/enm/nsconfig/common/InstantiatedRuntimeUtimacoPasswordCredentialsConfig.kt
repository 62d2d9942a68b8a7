/*
 * Concrete runtime Utimaco password credentials, keeping the user config and passing username and
 * password wrappers, both of which may hold null, to the parent.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper

class InstantiatedRuntimeUtimacoPasswordCredentialsConfig(
    override val userConfig: UserUtimacoPasswordCredentialsConfig,
    username: AbstractPrimWrapper<String?>,
    password: AbstractPrimWrapper<String?>
) : RuntimeUtimacoPasswordCredentialsConfig(
    username,
    password
)
