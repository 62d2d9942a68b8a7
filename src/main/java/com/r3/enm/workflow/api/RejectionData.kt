package com.r3.enm.workflow.api

import com.r3.enm.model.RejectionReason

/**
 * Data class to hold the rejection reason as well as any additional remark.
 *
 * @property rejectionReason rejection reason
 * @property remark optional remark to be attached to the rejection
 */
data class RejectionData(val rejectionReason: RejectionReason, val remark: String?)
