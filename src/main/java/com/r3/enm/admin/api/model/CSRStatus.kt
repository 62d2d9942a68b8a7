package com.r3.enm.admin.api.model

/**
 * Where a certificate signing request stands.
 */
enum class CSRStatus {
    SIGNED,
    APPROVED,
    WAITING_FOR_APPROVAL
}
