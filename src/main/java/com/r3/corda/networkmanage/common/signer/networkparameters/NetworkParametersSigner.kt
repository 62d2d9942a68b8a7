/*
 * Signs unsigned network parameters through a signing step that subclasses supply, then stores the
 * signature in a network map repository. signAndPersist runs sign, then checkRequestStatus, then
 * persist, in that order. Storing therefore happens only when the status check returns without
 * throwing. A pending response is remembered in asyncRequests under its request id, and the caller
 * gets a SigningDelayedException. Subclasses can reach that map, persist and getRequestStatus,
 * since all three are protected or public.
 */
package com.r3.corda.networkmanage.common.signer.networkparameters

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.common.LoggingRenderer
import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.SigningDelayedException
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsrepository.NetworkMapRepository
import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData
import com.r3.enm.signingpluginapi.common.SigningServicePluginTerminalException
import com.r3.enm.signingpluginapi.common.SigningStatus
import com.r3.enm.signingpluginapi.nonca.NetworkParametersResponse
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.serialization.serialize
import java.util.concurrent.ConcurrentHashMap

/**
 * networkMapRepository is a factory rather than a repository, so every persist call opens its own
 * instance.
 */
abstract class NetworkParametersSigner(
        protected val networkMapRepository: () -> NetworkMapRepository,
        ctx_: LoggingContext): ENMLoggable {

    override val ctx = ctx_.subContext("NetworkParametersSigner")


    /**
     * Maps a signing request id to the unsigned data and user it belongs to, so the parameters can
     * be persisted once signing finishes. This class only adds entries, and a repeated id
     * overwrites the earlier one.
     */
    protected val asyncRequests = ConcurrentHashMap<String, NetParamsData>()

    /**
     * Signs and persists signed [NetworkParameters] to the [NetworkMapRepository]
     */
    @Throws(SigningDelayedException::class, SigningServicePluginTerminalException::class)
    fun signAndPersist(networkParameters: UnsignedNetworkParametersData,
                       headless: Boolean = true,
                       renderer: Renderer = LoggingRenderer(ctx),
                       userInfo: UserInfo? = null) {
        val signedNetworkParameters: NetworkParametersResponse = sign(
                networkParameters,
                headless,
                renderer,
                userInfo)
        // Throws for every outcome except COMPLETED with signing data, so persist is reached only
        // with a usable signature.
        checkRequestStatus(networkParameters, signedNetworkParameters, userInfo)
        persist(networkParameters, signedNetworkParameters, userInfo)
    }

    /**
     * Persists signed [NetworkParameters] to the [NetworkMapRepository]
     */
    protected fun persist(networkParameters: UnsignedNetworkParametersData, signedNetworkParameters: NetworkParametersResponse, userInfo: UserInfo?) {
        // A null signing data logs an error and returns without saving or throwing. Through
        // signAndPersist this branch cannot be hit, because checkRequestStatus has already
        // rejected that case.
        val signingData = signedNetworkParameters.nmSigningData
        if (signingData != null) {
            // Pairs the serialized parameters with the signer certificate, parent chain and
            // signature. Only the signature part, xcert.sig, is saved, next to the unserialized
            // parameters.
            val xcert = SignedDataWithCert(networkParameters.networkParameters.serialize(),
                    DigitalSignatureWithCert(signingData.signerCertificate, signingData.parentCertsChain, signingData.signature))
            // use closes the repository after saving, even if saveNetworkParameters throws.
            networkMapRepository().use {
                it.saveNetworkParameters(networkParameters.networkParameters, xcert.sig)
            }

            ctx.withLoggers(opsLogger, auditLogger).let {
                for (logger in it) { logger.info("Signed network parameters: $networkParameters", userInfo=userInfo) }
            }

        } else {
            ctx.ops.error { "Could not persist network parameters $networkParameters, no signing data was provided." }
        }
    }


    @Throws(SigningDelayedException::class, SigningServicePluginTerminalException::class)
    private fun checkRequestStatus(toBeSigned: UnsignedNetworkParametersData, signed: NetworkParametersResponse, userInfo: UserInfo?) {
        val signedData = signed.nmSigningData
        val requestId = signed.requestId
        // COMPLETED with data logs and returns. COMPLETED without data throws
        // IllegalStateException, which is not listed in @Throws. PENDING with an id is recorded
        // and delayed. Everything else, including FAILED or PENDING without an id, is terminal.
        if (signed.status == SigningStatus.COMPLETED && signedData != null) {
            ctx.withLoggers(opsLogger, auditLogger).forEach {
                it.info("Signed new Network Parameters: $signedData", userInfo=userInfo)
            }
        } else if (signed.status == SigningStatus.COMPLETED && signedData == null) {
            ctx.withLoggers(opsLogger, auditLogger).forEach {
                it.info("Signing returned COMPLETED status but the attached Network Parameters signing data is null.", userInfo=userInfo)
            }
            throw IllegalStateException("Signed Network Parameters data is null.")
        } else if (signed.status == SigningStatus.PENDING && requestId != null) {
            ctx.withLoggers(opsLogger, auditLogger).forEach {
                it.info("Network Parameters " +
                        "has not been signed yet, id for checking the status: $requestId. " +
                        "Scheduling periodic status check and not persisting until it has been finished.", userInfo=userInfo)
            }
            // The entry is stored before the throw, so a later status check can still find what to
            // persist.
            asyncRequests[requestId] = NetParamsData(toBeSigned, userInfo)
            throw SigningDelayedException("Network Parameters signing hasn't finished yet", requestId)
        } else {
            ctx.withLoggers(opsLogger, auditLogger).forEach {
                it.error("New Network Parameters could not be signed, plugin responded " +
                        "with either FAILED status or didn't return a request id to track.", userInfo=userInfo)
            }
            throw SigningServicePluginTerminalException("Network Parameters plugin responded with either FAILED status or didn't return a request id to track.")
        }
    }

    /**
     * Subclasses perform the actual signing; the response status decides whether signAndPersist
     * stores, delays or fails.
     */
    @Throws(SigningDelayedException::class, SigningServicePluginTerminalException::class)
    protected abstract fun sign(networkParametersData: UnsignedNetworkParametersData,
                                headless: Boolean = true,
                                renderer: Renderer = LoggingRenderer(ctx),
                                userInfo: UserInfo? = null): NetworkParametersResponse

    /**
     * Returns null when there is no response for the id.
     */
    abstract fun getRequestStatus(requestId: String): NetworkParametersResponse?
}
