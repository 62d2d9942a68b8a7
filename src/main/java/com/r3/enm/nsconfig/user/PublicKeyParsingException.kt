package com.r3.enm.nsconfig.user

import com.r3.enm.nsexceptions.EnterpriseNetworkManagerException

/**
 * Thrown when a package owner's public key file cannot be read as a key.
 */
class PublicKeyParsingException(message: String) : EnterpriseNetworkManagerException(message)
