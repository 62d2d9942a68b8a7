/*
 * Utimaco username and password. As a plain class, its equality is identity.
 */
package com.r3.corda.networkmanage.common.cryptoservice.authentication

class UtimacoPasswordCredentials(override val username: String, val password: String) : UtimacoAuthenticationCredentials(username)
