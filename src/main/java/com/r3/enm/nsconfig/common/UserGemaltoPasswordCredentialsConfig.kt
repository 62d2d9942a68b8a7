/*
 * Maps Gemalto key store password credentials to runtime config: the key store is wrapped with
 * PrimWrapper.setTo, and the password goes to SorD with the same null default that the constructor
 * uses when it is omitted.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.SorD

data class UserGemaltoPasswordCredentialsConfig(val keyStore: String, val password: String? = Defaults.password) : RuntimeConfigInstantiable<RuntimeGemaltoPasswordCredentialsConfig>() {
    override fun instantiate(context: ConfigContext): RuntimeGemaltoPasswordCredentialsConfig {
        return InstantiatedRuntimeGemaltoPasswordCredentialsConfig(
                this,
                PrimWrapper.setTo(keyStore),
                SorD(password, Defaults.password)
        )
    }

    companion object Defaults {
        val password = null
    }
}
