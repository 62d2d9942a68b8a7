/*
 * Constant message text exposed as a zero-argument function, built only when invoked.
 */
package com.r3.enm.nspersistence.impl

internal object RetrievingCaSmrAddressMessage : () -> String {
    override fun invoke() = "Retrieving CA SMR's address"
}
