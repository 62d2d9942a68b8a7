/*
 * Holds a Gemalto key store name and its password, compared by value.
 */
package com.r3.corda.networkmanage.common.cryptoservice.authentication

data class GemaltoKeyStoreCredentials(val keyStore: String, val password: String) : GemaltoAuthenticationCredentials()
