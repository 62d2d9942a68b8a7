/*
 * Supplies a fixed log message for saving the CA SMR address.
 */
package com.r3.enm.nspersistence.impl

private object SaveCaSmrAddressLog : () -> String {

    override fun invoke(): String {
        return "Saving CA SMR's address"
    }
}
