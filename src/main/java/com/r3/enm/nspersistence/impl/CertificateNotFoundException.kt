package com.r3.enm.nspersistence.impl

import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException

/**
 * No valid certificate matches what a revocation request names.
 */
class CertificateNotFoundException(message: String) : EnterpriseNetworkManagerException(message)
