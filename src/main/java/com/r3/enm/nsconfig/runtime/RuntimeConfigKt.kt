@file:JvmName("RuntimeConfigKt")

package com.r3.enm.nsconfig.runtime

import net.corda.core.internal.uncheckedCast

/**
 * Utility method to automatically wrap primitive value into a [PrimWrapper] and return a default value for
 * the field.
 * This method assumes that if [v]'s usage is a success that the data came from a user written
 * configuration, thus, its [PrimWrapper.isExplicitlySet] property is true.
 *
 * @param v The potential user provided value.
 * @param d The default value.
 *
 * @return a new [PrimWrapper] for the data that is set as default or user provided depending on
 * the usage of [v].
 */
fun <T, R> SorD(v: T?, d: T): PrimWrapper<R> {
    // Only null counts as absent, so a supplied false or 0 stays explicit; the cast to R is
    // unchecked and fails only where used.
    return v?.let { PrimWrapper.setTo(uncheckedCast<Any?, R>(it)) }
            ?: PrimWrapper.defaultTo(uncheckedCast<Any?, R>(d))
}
