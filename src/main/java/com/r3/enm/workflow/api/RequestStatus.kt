package com.r3.enm.workflow.api

import net.corda.core.serialization.CordaSerializable

/**
 * This enum represents the status of which a request could be placed in. A request status can be either:
 *  -NEW the default state
 *  -APPROVED once the administrator approves it
 *  -REJECTED if the admin has rejected it, it cannot be modified
 *  -DONE represents the life cycle of an approved request that has now completed and therefore cannot be modified
 *
 */
@CordaSerializable
enum class RequestStatus {
    NEW,
    APPROVED,
    /**
     * REJECTED and DONE are final: a request in either status cannot be modified.
     */
    REJECTED,
    DONE
}
