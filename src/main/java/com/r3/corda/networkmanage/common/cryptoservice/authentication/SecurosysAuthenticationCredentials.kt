/*
 * Base type for Securosys credentials, which makes every subclass supply a username.
 */
package com.r3.corda.networkmanage.common.cryptoservice.authentication

abstract class SecurosysAuthenticationCredentials(open val username: String) : AuthenticationCredentials
