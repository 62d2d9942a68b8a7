/*
 * Supplies a fixed log message for saving the Identity Manager config.
 */
package com.r3.enm.nspersistence.impl

private object SaveIdentityManagerConfigLog : () -> String {

    override fun invoke(): String {
        return "Saving Identity Manager's config"
    }
}
