package com.r3.enm.model

import java.util.UUID

/**
 * A data class, so equality compares id, name and the enrollment flag together.
 */
data class PrivateNetwork(
        /** A unique identifier to identify the Private Network. */
        val id: UUID,
        val name: String,
        val allowAutoEnrollment: Boolean
)
