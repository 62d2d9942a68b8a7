package com.r3.corda.networkmanage.common.cryptoservice.authentication

/**
 * Denotes authentication credentials for signing service.
 */
interface AuthenticationCredentials
