package com.r3.enm.servicesapi.networkmap.payload

import com.r3.enm.servicesapi.networkmap.UpdateStatus
import net.corda.core.serialization.CordaSerializable
import net.corda.nodeapi.internal.network.ParametersUpdate

/**
 * A persisted parameters update with its id and status.
 */
@CordaSerializable
data class ParametersUpdateData(
        val id: Long,
        val parametersUpdate: ParametersUpdate,
        val status: UpdateStatus
)
