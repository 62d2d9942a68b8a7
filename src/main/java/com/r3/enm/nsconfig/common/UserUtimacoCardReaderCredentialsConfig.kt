/*
 * Describes Utimaco credentials for card-reader mode: the base class is built with
 * Mode.CARD_READER, and instantiate hands the optional username and the device, each with its
 * default, to SorD.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.runtime.SorD

data class UserUtimacoCardReaderCredentialsConfig(
        override val username: String? = Defaults.username,
        val device: String = Defaults.device
) : UserUtimacoCredentialsConfig(mode = Mode.CARD_READER) {
    override fun instantiate(context: ConfigContext): RuntimeUtimacoCardReaderCredentialsConfig {
        return InstantiatedRuntimeUtimacoCardReaderCredentialsConfig(
                this,
                SorD(username, Defaults.username),
                SorD(device, Defaults.device)
        )
    }
    companion object Defaults {
        val username = null
        /**
         * This device is used when the config names none.
         */
        const val device = ":cs2:auto:USB0"
    }
}
