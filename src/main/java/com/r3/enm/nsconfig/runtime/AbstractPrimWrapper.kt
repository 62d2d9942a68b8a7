package com.r3.enm.nsconfig.runtime

abstract class AbstractPrimWrapper<out T> : ConfigSettingMetadata {
    abstract val data: T

    operator fun invoke() = data

    override fun toString() = data.toString()

    // Two wrappers are equal when they hold equal data.
    override fun equals(other: Any?) = (other as? AbstractPrimWrapper<*>)?.data == this.data

    /**
     * Null data hashes to 1; equality and hash both ignore isExplicitlySet.
     */
    override fun hashCode(): Int {
        return data?.hashCode() ?: 1
    }
}
