/*
 * Constant message text exposed as a zero-argument function, built only when invoked.
 */
package com.r3.enm.nspersistence.impl

internal object RetrievingSignerAddressMessage: () -> String {
    override fun invoke() = "Retrieving Signer's address"
}
