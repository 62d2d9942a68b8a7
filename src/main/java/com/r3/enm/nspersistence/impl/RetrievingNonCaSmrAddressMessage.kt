/*
 * Constant message text exposed as a zero-argument function, built only when invoked.
 */
package com.r3.enm.nspersistence.impl

internal object RetrievingNonCaSmrAddressMessage : () -> String {
    override fun invoke() = "Retrieving non-CA SMR's address"
}
