package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.runtime.PrimWrapper

/**
 * Login with a username and password; both may be left for the user to type in.
 */
data class UserUtimacoPasswordCredentialsConfig(
        override val username: String? = null,
        val password: String? = null
) : UserUtimacoCredentialsConfig(Mode.PASSWORD) {
    override fun instantiate(context: ConfigContext): RuntimeUtimacoCredentialsConfig =
            InstantiatedRuntimeUtimacoPasswordCredentialsConfig(this, PrimWrapper.setTo(username), PrimWrapper.setTo(password))
}
