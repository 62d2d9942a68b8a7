package com.r3.enm.nspersistence.impl

/**
 * No network parameters update matches the given id or parameters hash.
 */
class ParametersUpdateNotFoundException(override val message: String) : Exception(message)
