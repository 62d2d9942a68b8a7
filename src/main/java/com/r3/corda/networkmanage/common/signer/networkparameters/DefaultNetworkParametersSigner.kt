/*
 * Signs network parameters immediately with a configured Signer instead of an asynchronous plugin.
 * sign authenticates, signs the unsigned parameters and packs the certificate, its parent chain
 * and the signature bytes into a COMPLETED response. Because no request is ever left pending,
 * getRequestStatus only logs a warning and returns null.
 */
package com.r3.corda.networkmanage.common.signer.networkparameters

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsrepository.NetworkMapRepository
import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData
import com.r3.enm.signingpluginapi.common.SigningStatus
import com.r3.enm.signingpluginapi.nonca.NMSigningData
import com.r3.enm.signingpluginapi.nonca.NetworkParametersResponse

import net.corda.core.internal.DigitalSignatureWithCert

/**
 * [NetworkParameters] signer that has been configured with [Signer] capable of producing correct signature for [NetworkParameters]
 */
class DefaultNetworkParametersSigner(
        networkMapRepository: () -> NetworkMapRepository,
        private val signer: Signer,
        ctx_: LoggingContext
): NetworkParametersSigner(networkMapRepository, ctx_) {

    override fun sign(networkParametersData: UnsignedNetworkParametersData, headless: Boolean, renderer: Renderer, userInfo: UserInfo?): NetworkParametersResponse {
        // headless and renderer only steer authentication; userInfo is not used, and the lambda's
        // result becomes the method's result.
        return signer.authenticate(headless, renderer) { authenticatedSigner ->
            val signed: DigitalSignatureWithCert = authenticatedSigner.signObject(networkParametersData.networkParameters).sig
            NetworkParametersResponse(SigningStatus.COMPLETED, NMSigningData(signed.by, signed.parentCertsChain, signed.bytes))
        }
    }

    override fun getRequestStatus(requestId: String): NetworkParametersResponse? {
        ctx.ops.warn { "Async signing API is not available in the default non-CA functionality, all signing requests will be signed immediately." }
        // Callers get no status because no request ids are issued here.
        return null
    }
}
