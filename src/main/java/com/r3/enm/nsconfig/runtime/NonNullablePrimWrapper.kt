package com.r3.enm.nsconfig.runtime

/**
 * Wrapper class to expose NonNullable primitives within ConfigSettings.
 *
 * This class is public to allow a user access to the data as well as the [isExplicitlySet] property.
 *
 * @property data The data being wrapped.
 * @property isExplicitlySet Indicate if the field in a configuration has been set explicitly.
 *
 * @see PrimWrapper for nullable version of this class.
 */
class NonNullablePrimWrapper<T>(override val data: T, override val isExplicitlySet: Boolean = true) : AbstractPrimWrapper<T>() {
    /**
     * A null data falls back to defaultValue and is flagged as not set; (null, 8080) gives data
     * 8080, false.
     */
    constructor(data: T?, defaultValue: T) : this(data = data ?: defaultValue, isExplicitlySet = data != null)
}
