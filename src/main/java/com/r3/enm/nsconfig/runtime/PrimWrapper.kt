package com.r3.enm.nsconfig.runtime

/**
 * Wrapper class to expose nullable primitives within ConfigSettings.
 *
 * This class is public to allow a user access to the data as well as the [isExplicitlySet] property.
 *
 * @property data The data being wrapped.
 * @property isExplicitlySet Indicate if the field in a configuration has been set explicitly.
 *
 * @see defaultTo Utility method to return a default value for this wrapper.
 * @see setTo Utility method to return a user provided value for this wrapper.
 * @see NonNullablePrimWrapper for non-nullable version of this class.
 */
class PrimWrapper<T>(override val data: T, override val isExplicitlySet: Boolean = true) : AbstractPrimWrapper<T>() {
    companion object {
        /**
         * Create a [PrimWrapper] for the data that has [isExplicitlySet] as false.
         */
        fun <T> defaultTo(data: T): PrimWrapper<T> {
            // For values the user did not supply, so callers can tell them apart from explicit
            // ones.
            return PrimWrapper(data, false)
        }

        /**
         * Create a new [PrimWrapper] for the data that has [isExplicitlySet] as true.
         */
        fun <T> setTo(data: T): PrimWrapper<T> {
            // Matches the primary constructor's default; a null data passed here still counts as
            // explicitly set.
            return PrimWrapper(data, true)
        }

        /**
         * The extension form of [setTo], as `value.setTo()`.
         */
        @JvmName("setToValue")
        fun <T> T.setTo(): PrimWrapper<T> = setTo(this)
    }
}
