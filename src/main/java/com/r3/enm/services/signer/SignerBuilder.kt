/*
 * Declares how one runtime signing-key configuration is turned into a Signer, with logging
 * available.
 */
package com.r3.enm.services.signer

import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningKeyConfig

interface SignerBuilder : ENMLoggable {
    fun build(keyConfig: RuntimeSigningKeyConfig): Signer
}
