package com.r3.enm.model

import net.corda.core.serialization.CordaSerializable

/**
 * Every reason exposes a description and a numeric code; the unknown and unparseable reasons both
 * report code 0.
 */
@CordaSerializable
interface RejectionReason {

    /**
     * The RejectionReason is not known.
     */
    object UNKNOWN : RejectionReason {
        override val description: String = "The rejection reason is not known"
        override val code: Int = 0

    }

    /**
     * An unparseable rejection reason is reported as [UNKNOWN] reason. This class
     * keeps the raw reason that could not be parsed (it did not match the regex "-?\\d+").
     */
    @Deprecated("An unparseable rejection reason is reported as RejectionReason.UNKNOWN.")
    class UNPARSEABLE(val reason: String) : RejectionReason {
        /**
         * The raw reason is embedded in the description so the unparsed value stays visible.
         */
        override val description: String = "The rejection reason cannot be parsed. " +
                """"Workflow Reject Reason" = "$reason". Reason should match regex: "-?\\d+""""
        override val code: Int = 0
    }

    val description: String
    val code: Int
}
