/*
 * Extension functions that turn persistence entities into service payload objects, with the Java
 * class name holding them fixed by the file annotation.
 */
@file:JvmName("NetworkMapRepositoryKt")

package com.r3.enm.nsrepository

import com.r3.enm.nspersistence.NetworkMaps
import com.r3.enm.nspersistence.networkmap.NetworkParametersEntity
import com.r3.enm.nspersistence.networkmap.ParametersUpdateEntity
import com.r3.enm.servicesapi.networkmap.payload.NetworkMapsData
import com.r3.enm.servicesapi.networkmap.payload.NetworkParametersData
import com.r3.enm.servicesapi.networkmap.payload.ParametersUpdateData

fun NetworkParametersEntity.toNetworkParametersData(): NetworkParametersData = NetworkParametersData(
        networkParameters = this.networkParameters,
        hash = this.hash,
        isSigned = this.isSigned
)

/**
 * Throws IllegalArgumentException when id is null, so only call this on entities that have already
 * been persisted.
 */
fun ParametersUpdateEntity.toParametersUpdateData(): ParametersUpdateData = ParametersUpdateData(
        id = requireNotNull(this.id) { "The network parameters update ID must be set. " +
                "This data class is intended for the pre-persisted entities." },
        parametersUpdate = this.toParametersUpdate(),
        status = this.status
)


/**
 * Only the public network map is carried, and the second argument is always empty.
 */
fun NetworkMaps.toNetworkMapsData() = NetworkMapsData(this.publicNetworkMap?.networkMap, emptyMap())
