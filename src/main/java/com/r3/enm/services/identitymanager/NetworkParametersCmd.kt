package com.r3.enm.services.identitymanager

import net.corda.core.node.NetworkParameters
import java.time.Instant

/**
 * A change to the network parameters, carried out by [NetworkParametersUpdateHandler.processNetworkParameters].
 */
sealed class NetworkParametersCmd {
    /**
     * Sets [networkParameters]: as the initial parameters while no network map uses any, otherwise
     * as a parameters update described by [parametersUpdate].
     */
    data class Set(val networkParameters: NetworkParameters, val parametersUpdate: ParametersUpdateConfig?) : NetworkParametersCmd()

    /**
     * Switches the network to the parameters of the scheduled update once its deadline has passed.
     */
    object FlagDay : NetworkParametersCmd()

    /**
     * Drops the scheduled update.
     */
    object CancelUpdate : NetworkParametersCmd()

    /**
     * What the nodes are told about an update, and the time from which its flag day may run.
     */
    data class ParametersUpdateConfig(val description: String, val updateDeadline: Instant)
}
