@file:JvmName("SorDInfix")

package com.r3.enm.nsconfig.runtime

/**
 * Infix form of [SorD]: the value if the user set it, otherwise the default.
 */
infix fun <T> T?.SorD(d: T?): PrimWrapper<T?> = this?.let { PrimWrapper.setTo(it) } ?: PrimWrapper.defaultTo(d)
