package com.r3.enm.nsrepository.exception

/**
 * A repository could not fetch or store signable material.
 */
class RepositoryException(message: String) : Exception(message)
