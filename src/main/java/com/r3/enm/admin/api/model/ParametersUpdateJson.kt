package com.r3.enm.admin.api.model

import java.time.Instant

import net.corda.nodeapi.internal.network.ParametersUpdate

/**
 * JSON representation of [ParametersUpdate].
 *
 * @param newParametersHash - Hash of the new parameters.
 * @param description - Description of the update.
 * @param updateDeadline - Date when the update will take place.
 */
data class ParametersUpdateJson(
        val newParametersHash: String,
        val description: String,
        val updateDeadline: Instant
) {
    companion object {
        /**
         * A null update gives null instead of an object, so callers can pass through the case
         * where no parameters update is pending.
         */
        fun fromParametersUpdate(parametersUpdate: ParametersUpdate?) =
                parametersUpdate?.let {
                    ParametersUpdateJson(
                            newParametersHash = it.newParametersHash.toString(),
                            description = it.description,
                            updateDeadline = it.updateDeadline
                    )
                }
    }
}
