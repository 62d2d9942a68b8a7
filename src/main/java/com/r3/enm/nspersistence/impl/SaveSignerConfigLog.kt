/*
 * Supplies a fixed log message for saving the Signer config.
 */
package com.r3.enm.nspersistence.impl

private object SaveSignerConfigLog : () -> String {

    override fun invoke(): String {
        return "Saving Signer's config"
    }
}
