/*
 * Builds runtime Securosys username and password credentials; both fields are optional and default
 * to null, and instantiate passes each one to SorD with its default, so a config that gives
 * neither value still instantiates without any check.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.SorD

data class UserSecurosysPasswordCredentialsConfig(val username: String? = Defaults.username, val password: String? = Defaults.password) : RuntimeConfigInstantiable<RuntimeSecurosysCrendentialsConfig>() {
    override fun instantiate(context: ConfigContext): RuntimeSecurosysPasswordCredentialsConfig {
        return InstantiatedRuntimeSecurosysPasswordCredentialsConfig(
                this,
                SorD(username, Defaults.username),
                SorD(password, Defaults.password)
        )
    }

    companion object Defaults {
        val username = null
        val password = null
    }
}
