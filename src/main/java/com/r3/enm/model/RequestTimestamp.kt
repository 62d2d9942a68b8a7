/*
 * Serializable times a request was received, approved and signed; any may be null.
 */
package com.r3.enm.model

import java.time.Instant

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
data class RequestTimestamp(
        val receivedAt: Instant?,
        val approvedAt: Instant?,
        val signedAt: Instant?
)
