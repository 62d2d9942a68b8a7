package com.r3.enm.nspersistence.impl

import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException

/**
 * A revocation request gives a reason outside SUPPORTED_REVOCATION_REASONS.
 */
class InvalidRevocationReasonException(message: String) : EnterpriseNetworkManagerException(message)
