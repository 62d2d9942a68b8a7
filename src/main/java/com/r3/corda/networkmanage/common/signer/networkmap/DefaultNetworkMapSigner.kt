/*
 * Signs a network map synchronously. sign serializes the map and signs its bytes inside the
 * signer's authentication block, then wraps the signer, parent certificate chain and signature in
 * a COMPLETED response. getRequestStatus only logs a warning and returns null.
 */
package com.r3.corda.networkmanage.common.signer.networkmap

import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsrepository.NetworkMapRepository
import com.r3.enm.signingpluginapi.common.SigningStatus
import com.r3.enm.signingpluginapi.nonca.NMSigningData
import com.r3.enm.signingpluginapi.nonca.NetworkMapResponse
import net.corda.core.serialization.serialize
import net.corda.nodeapi.internal.network.NetworkMap

class DefaultNetworkMapSigner(networkMapRepository: () -> NetworkMapRepository, private val signer: Signer, ctx_ : LoggingContext) : NetworkMapSigner(networkMapRepository, ctx_) {

    /**
     * networkId is ignored, so every network gets the same signing path.
     */
    override fun sign(networkMap: NetworkMap, headless: Boolean, renderer: Renderer, networkId: String?) : NetworkMapResponse {
        return signer.authenticate(
                headless = headless,
                renderer = renderer) {
            val serializedNetworkMap = networkMap.serialize()
            // The base class later pairs this signature with a fresh serialization of the same map
            // when persisting.
            val signed = it.signBytes(serializedNetworkMap.bytes)
            // COMPLETED with non-null signing data makes the base class's status check take its
            // success branch, so the map is persisted.
            NetworkMapResponse(
                    SigningStatus.COMPLETED,
                    NMSigningData(
                            signed.by,
                            signed.parentCertsChain,
                            signed.bytes))
        }
    }

    override fun getRequestStatus(requestId: String): NetworkMapResponse? {
        ctx.ops.warn { "Async signing API is not available in the default non-CA functionality, all signing requests will be signed immediately." }
        // Null means there is no asynchronous request to report on.
        return null
    }
}
