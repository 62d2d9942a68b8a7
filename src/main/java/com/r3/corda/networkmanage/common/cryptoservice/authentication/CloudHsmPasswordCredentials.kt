package com.r3.corda.networkmanage.common.cryptoservice.authentication

/**
 * Cloud HSM uses a username and password.
 */
data class CloudHsmPasswordCredentials(val user: String, val pass: String, val partition: String) : AuthenticationCredentials
