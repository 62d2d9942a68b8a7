/*
 * Serves network map repository calls from one local NetworkMapStorage. Save calls go straight to
 * storage. The unsigned map and parameters are built by a NetworkMapBuilder and a
 * NetworkParametersRetriever that share that storage. The builder's NodeInfoRetriever drops node
 * infos whose certificates are on the issuer's CRL, but only when a revocation client is supplied.
 * No method here checks the authentication token.
 */
package com.r3.enm.nsrepository.local

import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.nsrepository.NetworkMapBuilder
import com.r3.enm.nsrepository.NetworkMapRepository
import com.r3.enm.nsrepository.NetworkParametersRetriever
import com.r3.enm.nsrepository.NodeInfoRetriever
import com.r3.enm.servicesapi.networkmap.payload.NetworkMapsData
import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData
import com.r3.enm.servicesclients.revocation.RevocationServiceClient
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.nodeapi.internal.network.NetworkMap

class LocalNetworkMapRepository(
        val storage: NetworkMapStorage,
        val issuer: String,
        revocationClient: RevocationServiceClient? = null,
        ctx_: LoggingContext
) : NetworkMapRepository {

    /**
     * The two helpers below log under this context, and the NodeInfoRetriever gets a further
     * subcontext beneath it.
     */
    override val ctx: LoggingContext = ctx_.subContext(this::class.simpleName!!)

    /**
     * This is built at construction time. The NodeInfoRetriever contacts the revocation service
     * only inside getNodeInfoHashes, never while being constructed, so a missing service does not
     * stop the repository from being created.
     */
    private val networkMapBuilder = NetworkMapBuilder(
            storage,
            NodeInfoRetriever(storage, issuer, revocationClient, ctx.subContext(NodeInfoRetriever::class.simpleName!!)),
            ctx
    )

    private val networkParametersRetriever = NetworkParametersRetriever(storage, ctx)

    /**
     * The networkId, which may be null, is passed through to storage unchanged.
     */
    override fun saveNewNetworkMap(networkId: String?, signedNetworkMap: SignedDataWithCert<NetworkMap>, authenticationToken: String?) {
        storage.saveNewNetworkMap(networkId, signedNetworkMap)
    }

    /**
     * A null signature is passed to storage as it is.
     */
    override fun saveNetworkParameters(networkParameters: NetworkParameters, signature: DigitalSignatureWithCert?, authenticationToken: String?) {
        storage.saveNetworkParameters(networkParameters, signature)
    }

    override fun getLatestUnsignedNetworkParameters(authenticationToken: String?): UnsignedNetworkParametersData? {
        return networkParametersRetriever.getLatestUnsignedNetworkParameters()
    }

    /**
     * If the retriever cannot fetch the CRL, it throws CrlRetrievalException, and that exception
     * can surface here.
     */
    override fun getLatestUnsignedNetworkMap(authenticationToken: String?): NetworkMapsData? {
        return networkMapBuilder.getLatestUnsignedNetworkMap()
    }

    /**
     * Nothing to release: the storage belongs to the service, which closes its database.
     */
    override fun close() {}
}
