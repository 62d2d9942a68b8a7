package com.r3.enm.admin.api.model

/**
 * Where a certificate revocation request stands.
 */
enum class CRLStatus {
    IN_CRL,
    APPROVED,
    WAITING_FOR_APPROVAL
}
