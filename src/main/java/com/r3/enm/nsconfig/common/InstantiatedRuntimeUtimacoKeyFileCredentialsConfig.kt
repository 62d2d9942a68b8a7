/*
 * Concrete runtime Utimaco key file credentials, built from the user config plus username, key
 * file path and password wrappers.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import java.nio.file.Path

/**
 * The key file path accepts wrappers of any Path subtype, and the username and password wrappers
 * may hold null.
 */
class InstantiatedRuntimeUtimacoKeyFileCredentialsConfig(
    override val userConfig: UserUtimacoKeyFileCredentialsConfig,
    username: AbstractPrimWrapper<String?>,
    keyFilePath: AbstractPrimWrapper<out Path>,
    password: AbstractPrimWrapper<String?>
) : RuntimeUtimacoKeyFileCredentialsConfig(
    username,
    keyFilePath,
    password
)
