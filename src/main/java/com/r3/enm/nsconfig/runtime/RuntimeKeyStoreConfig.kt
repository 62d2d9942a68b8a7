/*
 * Holds a key store location and password as wrappers; a second constructor wraps plain values
 * with PrimWrapper.setTo.
 */
package com.r3.enm.nsconfig.runtime

import java.nio.file.Path

abstract class RuntimeKeyStoreConfig constructor(
        location: AbstractPrimWrapper<out Path>,
        val password: AbstractPrimWrapper<String>):RuntimeConfig(){
    /**
     * This unchecked cast exposes a wrapper of any Path subtype as AbstractPrimWrapper<Path>.
     */
    val location = location as AbstractPrimWrapper<Path>

    constructor(
            location: Path,
            password: String
    ):this(
            PrimWrapper.setTo(location),
            PrimWrapper.setTo(password)
            )
}
