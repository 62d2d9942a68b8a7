/*
 * Adds a file wrapper and an abstract load that returns an X509KeyStore; the base location takes
 * the value file() gives at construction, rewrapped by the secondary constructor.
 */
package com.r3.enm.nsconfig.runtime

import java.nio.file.Path
import net.corda.nodeapi.internal.crypto.X509KeyStore

abstract class RuntimeLocalKeyStoreConfig constructor(
        file: AbstractPrimWrapper<out Path>,
        password: String
):RuntimeKeyStoreConfig(
        location = file(),
        password = password){
    val file = file as AbstractPrimWrapper<Path>

    abstract fun load(createIfMissing: Boolean = false):X509KeyStore
}
