package com.r3.enm.nsrepository

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.nspersistence.networkmap.NetworkMapEntity
import com.r3.enm.nspersistence.networkmap.NetworkParametersEntity
import com.r3.enm.nspersistence.networkmap.ParametersUpdateEntity
import com.r3.enm.servicesapi.networkmap.UpdateStatus
import com.r3.enm.servicesapi.networkmap.payload.NetworkMapsData
import net.corda.core.crypto.SecureHash
import net.corda.nodeapi.internal.network.NetworkMap
import net.corda.nodeapi.internal.network.ParametersUpdate

/**
 * A class building [NetworkMap] data object for distribution.
 */
class NetworkMapBuilder(private val networkMapStorage: NetworkMapStorage,
                        private val nodeInfoRetriever: NodeInfoRetriever,
                        ctx_: LoggingContext) : ENMLoggable {

    override val ctx: LoggingContext = ctx_.subContext("NetworkMapBuilder")

    /**
     * The method defines a strategy for the [NetworkMapStorage] [NetworkMap] data objects aggregation for
     * distribution among the Corda nodes.
     * High level:
     * * It takes the latest signed [NetworkParameters]
     * * it checks if there is a signed [ParametersUpdate] scheduled for the network
     * * If there is not then the network parameters hash of the current network map (or of the latest signed
     *   network parameters, if there is no network map yet) is used
     * * If there is a scheduled [ParametersUpdate]
     *   * If the update is new, the network parameters hash of the current network map is retained and the update is published,
     *   * if the update reached the flag day, the hash of the parameters pointed by the update is used and no update is published
     *
     * The method returns null if the built [NetworkMap] doesn't differ from the latest one saved in network map repository.
     */
    @Suppress("ComplexMethod")
    fun getLatestUnsignedNetworkMap(): NetworkMapsData? {
        val publicNetworkMapEntity = networkMapStorage.networkMaps.publicNetworkMap
        // Without signed parameters there is no hash a map could reference, so nothing is built
        // and null is returned.
        val signedNetworkParameters = networkMapStorage.getLatestSignedNetworkParameters() ?: run {
            opsLogger.info("No signed network parameters exist, therefore a network map cannot be built")
            return null
        }
        // Publicize the network map if is different from the latest signed
        val networkParameters = getNetworkParameters(publicNetworkMapEntity, signedNetworkParameters)
        val (networkParametersHash, parametersUpdate) = networkParameters
        val publicNodeInfoHashes = nodeInfoRetriever.getNodeInfoHashes().publicNodeInfoHashes

        val newPublicNetworkMap = NetworkMap(publicNodeInfoHashes, networkParametersHash, parametersUpdate)

        // With no change from the published map, null tells the caller there is nothing new to
        // sign.
        return if (hasChanged(newPublicNetworkMap, publicNetworkMapEntity)) {
            opsLogger.info("Returning latest unsigned network map ${newPublicNetworkMap.toShortString()}, " +
                    "as it differs from the latest signed network map ${publicNetworkMapEntity?.networkMap?.toShortString()}.")
            // Only the public map is produced; the second argument is always an empty map here.
            NetworkMapsData(newPublicNetworkMap, emptyMap())
        } else {
            null
        }
    }

    @Suppress("NestedBlockDepth")
    private fun getNetworkParameters(publicNetworkMapEntity: NetworkMapEntity?,
                                     latestSignedNetworkParameters: NetworkParametersEntity): Pair<SecureHash.SHA256, ParametersUpdate?> {
        // A published map must already point at signed parameters, because its hash may be reused
        // below as the current one.
        require(publicNetworkMapEntity == null || publicNetworkMapEntity.networkParameters.isSigned) {
            "There is a signed network map using an unsigned set of network parameters"
        }
        val signedNetworkParametersUpdate = getSignedParametersUpdate(latestSignedNetworkParameters)
        // An update only makes sense relative to an existing map, which is why the NEW branch can
        // dereference the map with !!.
        require(publicNetworkMapEntity != null || signedNetworkParametersUpdate == null) {
            "A network parameter update cannot exist when there is no previous network map"
        }
        // A null status, meaning no signed update, falls through to the else branch.
        val (networkParametersHash, parametersUpdate) = when (signedNetworkParametersUpdate?.status) {
            UpdateStatus.NEW -> {
                // The network map is still using the old parameters
                Pair(SecureHash.parse(publicNetworkMapEntity!!.networkParameters.hash),
                        signedNetworkParametersUpdate!!.toParametersUpdate())
            }
            // Once applied, the update is dropped from the map, so nodes no longer see a pending
            // change.
            UpdateStatus.FLAG_DAY -> {
                // The flag day is reached, switch to the parameters of the update
                Pair(SecureHash.parse(signedNetworkParametersUpdate!!.networkParameters.hash), null)
            }
            else -> {
                // Reuse the previous hash, which may be null (i.e. on first publication) thus need to read from signed params
                val hash = publicNetworkMapEntity?.networkParameters?.hash ?: latestSignedNetworkParameters.hash
                Pair(SecureHash.parse(hash), signedNetworkParametersUpdate?.toParametersUpdate())
            }
        }
        return Pair(networkParametersHash, parametersUpdate)
    }

    private fun getSignedParametersUpdate(latestSignedNetworkParameters: NetworkParametersEntity): ParametersUpdateEntity? {
        val parametersUpdateEntity = networkMapStorage.getCurrentParametersUpdate()
        // An update whose parameters are unsigned counts as absent; the ?: false treats a missing
        // update the same way.
        return if (parametersUpdateEntity?.networkParameters?.isSigned ?: false) {
            // A signed update must target the newest signed parameters, so on flag day the map
            // switches to those exact parameters.
            require(latestSignedNetworkParameters.hash == parametersUpdateEntity!!.networkParameters.hash) {
                "The latest signed network parameters are not the scheduled updated ones"
            }
            parametersUpdateEntity
        } else null
    }

    private fun hasChanged(newNetworkMap: NetworkMap,
                           oldNetworkMapEntity: NetworkMapEntity?): Boolean {
        // With no published map, anything built counts as a change, so the first map is always
        // returned.
        return oldNetworkMapEntity == null ||
                !equalsIgnoreNodeInfosOrder(newNetworkMap, oldNetworkMapEntity.networkMap)
    }

    private fun equalsIgnoreNodeInfosOrder(networkMap: NetworkMap, other: NetworkMap): Boolean {
        // Node info hashes compare as sets, so a reordered list or a repeated hash does not
        // produce a new map.
        return networkMap.networkParameterHash == other.networkParameterHash &&
                networkMap.parametersUpdate == other.parametersUpdate &&
                networkMap.nodeInfoHashes.toSet() == other.nodeInfoHashes.toSet()
    }

    /**
     * Logs the count of node infos instead of every hash to keep log lines short.
     */
    private fun NetworkMap.toShortString(): String {
        return "NetworkMap(nodeInfoHashesCount=${nodeInfoHashes.size}, " +
                "networkParameterHash=$networkParameterHash, parametersUpdate=$parametersUpdate)"
    }
}
