package com.r3.enm.services.networkmap.webservice.storagewrappers

import com.r3.enm.nspersistence.NetworkMaps
import com.r3.enm.nspersistence.networkmap.NetworkParametersEntity
import net.corda.core.crypto.SecureHash
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters

/**
 * The read-only view of the network map storage that the REST handlers serve from.
 */
interface NetworkMapStorageWrapper {
    val networkMaps: NetworkMaps?
    val currentNetworkParameters: NetworkParametersEntity?
    fun getSignedNetworkParameters(hash: SecureHash): SignedDataWithCert<NetworkParameters>?
}
