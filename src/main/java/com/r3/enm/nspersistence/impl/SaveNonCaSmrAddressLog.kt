/*
 * Supplies a fixed log message for saving the non-CA SMR address.
 */
package com.r3.enm.nspersistence.impl

private object SaveNonCaSmrAddressLog : () -> String {

    override fun invoke(): String {
        return "Saving non-CA SMR's address"
    }
}
