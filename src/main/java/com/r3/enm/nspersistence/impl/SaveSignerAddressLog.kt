/*
 * Builds a log message that includes the Signer address being saved, in its toString form.
 */
package com.r3.enm.nspersistence.impl

import java.net.InetSocketAddress

private class SaveSignerAddressLog(private val signerAddress: InetSocketAddress) : () -> String {

    override fun invoke(): String {
        return "Saving Signer's address $signerAddress"
    }
}
