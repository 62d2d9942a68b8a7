/*
 * Builds a new array with RejectionReason.UNKNOWN first, followed by the given reasons in their
 * order.
 */
@file:JvmName("CertificateSigningRequestRejectionReasonKt")

package com.r3.enm.model

fun rejectionReasonsWithUnknown(otherReasons: Array<RejectionReason>): Array<RejectionReason> {
    return arrayOf(RejectionReason.UNKNOWN, *otherReasons)
}
