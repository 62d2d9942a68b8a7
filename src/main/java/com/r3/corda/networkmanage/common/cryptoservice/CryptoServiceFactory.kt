/*
 * Declares one factory method that turns a RuntimeSigningKeyConfig into a CryptoService, and makes
 * every implementer ENMLoggable.
 */
package com.r3.corda.networkmanage.common.cryptoservice

import com.r3.corda.networkmanage.common.cryptoservice.authentication.AuthenticationCredentials
import com.r3.corda.networkmanage.common.cryptoservice.keygeneration.KeyConfig
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningKeyConfig

interface CryptoServiceFactory : ENMLoggable {
    /**
     * The out projections let an implementation return a service typed to its own credential and
     * key config subtypes.
     */
    fun create(config: RuntimeSigningKeyConfig): CryptoService<out AuthenticationCredentials, out KeyConfig>
}
