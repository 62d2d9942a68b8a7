package com.r3.enm.nsrepository

/**
 * The CRL needed to filter the node infos could not be fetched.
 */
class CrlRetrievalException(message: String) : Exception(message)
