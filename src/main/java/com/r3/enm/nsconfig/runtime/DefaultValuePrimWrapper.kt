/*
 * Wraps a value whose isExplicitlySet flag is fixed at false; invoke() returns it.
 */
package com.r3.enm.nsconfig.runtime

class DefaultValuePrimWrapper<T>(override val data: T) : AbstractPrimWrapper<T>() {
    override val isExplicitlySet = false
}
