/*
 * Base runtime config exposing its user config and an explicitly-set flag that defaults to true;
 * because T is erased, a wrong cast target fails only where the result is used.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.RuntimeConfigInstantiable

abstract class RuntimeConfig : ConfigSettingMetadata {
    abstract val userConfig : RuntimeConfigInstantiable<*>

    override var isExplicitlySet: Boolean = true

    /**
     * This config as the given subtype, unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> cast(): T = this as T
}
