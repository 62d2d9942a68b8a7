package com.r3.enm.services.networkmap.webservice.storagewrappers

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.runtime.RuntimeNetworkMapConfig
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.nspersistence.NetworkMaps
import com.r3.enm.nspersistence.networkmap.NetworkParametersEntity
import net.corda.core.crypto.SecureHash
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import java.util.concurrent.ConcurrentHashMap

/**
 * Caches the network maps and the current network parameters. They are reloaded on
 * [refreshNetworkMapCache] and once they are older than the polling interval, so maps signed in the
 * meantime are served within one polling interval.
 */
class NetworkMapStorageCacheWrapper(private val networkMapStorage: NetworkMapStorage,
                                    private val config: RuntimeNetworkMapConfig,
                                    openCtx: LoggingContext) : NetworkMapStorageWrapper, ENMLoggable {
    override val ctx = openCtx.subContext("NetworkMapCache")

    private class Snapshot(val networkMaps: NetworkMaps?, val currentNetworkParameters: NetworkParametersEntity?, val loadedAt: Long)

    @Volatile
    private var snapshot: Snapshot? = null

    // Signed parameters never change once stored, so they stay cached for good.
    private val signedParameters = ConcurrentHashMap<SecureHash, SignedDataWithCert<NetworkParameters>>()

    override val networkMaps: NetworkMaps? get() = current().networkMaps

    override val currentNetworkParameters: NetworkParametersEntity? get() = current().currentNetworkParameters

    override fun getSignedNetworkParameters(hash: SecureHash): SignedDataWithCert<NetworkParameters>? =
            signedParameters[hash] ?: networkMapStorage.getSignedNetworkParameters(hash)?.also { signedParameters[hash] = it }

    fun refreshNetworkMapCache() {
        snapshot = Snapshot(networkMapStorage.networkMaps, networkMapStorage.currentNetworkParameters, System.currentTimeMillis())
        opsLogger.debug("Network map cache refreshed")
    }

    private fun current(): Snapshot {
        val cached = snapshot
        if (cached == null || System.currentTimeMillis() - cached.loadedAt >= config.pollingInterval()) {
            refreshNetworkMapCache()
        }
        return snapshot!!
    }
}
