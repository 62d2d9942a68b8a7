/*
 * Builds a log message that includes the Identity Manager address being saved, in its toString
 * form.
 */
package com.r3.enm.nspersistence.impl

import java.net.InetSocketAddress

private class SaveIdentityManagerAddressLog(private val identityManagerAddress: InetSocketAddress) : () -> String {

    override fun invoke(): String {
        return "Saving Identity Manager's address $identityManagerAddress"
    }
}
