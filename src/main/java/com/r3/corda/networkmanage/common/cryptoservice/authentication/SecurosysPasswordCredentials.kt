/*
 * A Securosys username and password pair, compared by value.
 */
package com.r3.corda.networkmanage.common.cryptoservice.authentication

data class SecurosysPasswordCredentials(override val username: String, val password: String) : SecurosysAuthenticationCredentials(username)
