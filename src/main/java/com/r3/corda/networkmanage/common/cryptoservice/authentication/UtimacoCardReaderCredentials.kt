/*
 * A Utimaco login by username and card reader device name, compared by value.
 */
package com.r3.corda.networkmanage.common.cryptoservice.authentication

data class UtimacoCardReaderCredentials(override val username: String, val device: String) : UtimacoAuthenticationCredentials(username)
