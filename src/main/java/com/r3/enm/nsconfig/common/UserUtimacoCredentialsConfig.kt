package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.CustomConfigParser
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.user.signingservice.UserUtimacoCredentialsParser

/**
 * How a Utimaco HSM user logs in; the `mode` key picks the subclass.
 */
@CustomConfigParser(UserUtimacoCredentialsParser::class)
abstract class UserUtimacoCredentialsConfig(val mode: Mode) : RuntimeConfigInstantiable<RuntimeUtimacoCredentialsConfig>() {
    abstract val username: String?

    enum class Mode { PASSWORD, CARD_READER, KEY_FILE }
}
