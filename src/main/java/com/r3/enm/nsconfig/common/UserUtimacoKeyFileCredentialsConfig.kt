package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.runtime.PrimWrapper
import java.nio.file.Path

/**
 * Login with a key file, resolved against the working directory, and the key file's password.
 */
data class UserUtimacoKeyFileCredentialsConfig(
        override val username: String? = null,
        val keyFilePath: Path,
        val password: String? = null
) : UserUtimacoCredentialsConfig(Mode.KEY_FILE) {
    override fun instantiate(context: ConfigContext): RuntimeUtimacoCredentialsConfig =
            InstantiatedRuntimeUtimacoKeyFileCredentialsConfig(this, PrimWrapper.setTo(username), PrimWrapper.setTo(context.resolve(keyFilePath)), PrimWrapper.setTo(password))
}
