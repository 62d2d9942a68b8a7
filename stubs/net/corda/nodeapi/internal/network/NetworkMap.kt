// Stand-in for the ledger platform's net.corda.nodeapi.internal.network API: the network map and
// a scheduled parameters update, both serialized and signed.
package net.corda.nodeapi.internal.network

import net.corda.core.crypto.SecureHash
import java.time.Instant

data class NetworkMap(
        val nodeInfoHashes: List<SecureHash>,
        val networkParameterHash: SecureHash,
        val parametersUpdate: ParametersUpdate?
)

data class ParametersUpdate(
        val newParametersHash: SecureHash,
        val description: String,
        val updateDeadline: Instant
)
