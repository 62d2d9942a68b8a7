package com.r3.corda.networkmanage.common.signer

/**
 * A login to the key store or HSM failed, was not enough, or was given up.
 */
class AuthenticationException(message: String) : RuntimeException(message)
