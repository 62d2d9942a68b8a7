/*
 * Abstract Utimaco key file credentials, supplying the username and holding key file path and
 * password wrappers.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import java.nio.file.Path

abstract class RuntimeUtimacoKeyFileCredentialsConfig(
    override val username: AbstractPrimWrapper<String?>,
    keyFilePath: AbstractPrimWrapper<out Path>,
    val password: AbstractPrimWrapper<String?>
) : RuntimeUtimacoCredentialsConfig() {
    /**
     * Narrows the incoming AbstractPrimWrapper<out Path> to AbstractPrimWrapper<Path>, so readers
     * get a plain Path-typed wrapper.
     */
    val keyFilePath = keyFilePath as AbstractPrimWrapper<Path>
}
