/*
 * Base type for Utimaco credentials, which makes every subclass supply a username.
 */
package com.r3.corda.networkmanage.common.cryptoservice.authentication

abstract class UtimacoAuthenticationCredentials(open val username: String) : AuthenticationCredentials
