package com.r3.enm.nsrepository

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.servicesapi.networkmap.payload.NetworkMapsData
import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.nodeapi.internal.network.NetworkMap

/**
 * Each method takes an optional token, forwarded only where an implementation needs it; close
 * releases the repository's resources.
 */
interface NetworkMapRepository : ENMLoggable, AutoCloseable {

    /**
     * Used to save the latest signed [NetworkMap] built with [getLatestUnsignedNetworkMap] into the repository.
     *
     * @param networkId The ID to be associated with the persisted [NetworkMap].
     * @param signedNetworkMap The signed [NetworkMap] wrapped into a [SignedDataWithCert] object.
     * @param authenticationToken The authentication token (e.g. JWS) that may have to be forwarded to the implementations, if required.
     */
    @Throws(RepositoryException::class)
    fun saveNewNetworkMap(networkId: String?, signedNetworkMap: SignedDataWithCert<NetworkMap>, authenticationToken: String? = null)

    /**
     * Used to save the signed [NetworkParameters] into the repository. This is supposed to be used with
     * [getLatestUnsignedNetworkParameters], that returns the unsigned version only.
     *
     * @param networkParameters The unsigned [NetworkParameters] object.
     * @param signature The signature on [networkParameters].
     * @param authenticationToken The authentication token (e.g. JWS) that may have to be forwarded to the implementations, if required.
     */
    @Throws(RepositoryException::class)
    fun saveNetworkParameters(networkParameters: NetworkParameters, signature: DigitalSignatureWithCert?, authenticationToken: String? = null)

    /**
     * Gets the latest unsigned [NetworkParameters] and a possible [ParametersUpdate] if a new set of
     * [NetworkParameters] is scheduled to be published.
     *
     * @param authenticationToken The authentication token (e.g. JWS) that may have to be forwarded to the implementations, if required.
     */
    @Throws(RepositoryException::class)
    fun getLatestUnsignedNetworkParameters(authenticationToken: String? = null): UnsignedNetworkParametersData?

    /**
     * Gets the latest unsigned [NetworkMap].
     *
     * @param authenticationToken The authentication token (e.g. JWS) that may have to be forwarded to the implementations, if required.
     */
    @Throws(RepositoryException::class)
    fun getLatestUnsignedNetworkMap(authenticationToken: String? = null): NetworkMapsData?

    override fun close()
}
