/*
 * Supplies a fixed log message for reading the user Signer configuration.
 */
package com.r3.enm.nspersistence.impl

private object ToUserSigningServiceConfigLog : () -> String {

    override fun invoke(): String {
        return "Getting user Signer configuration"
    }
}
