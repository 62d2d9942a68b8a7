package com.r3.corda.networkmanage.common.hsm.authentication

/**
 *  User details for authentication purposes.
 */
data class AuthenticatedUser(
        val username: String,
        val password: String? = null
)
