package com.r3.corda.networkmanage.common.cryptoservice.authentication

/**
 * Authentication credentials for BCCryptoService
 * @param password KeyStore password.
 */
data class BCKeyStoreCredentials(val password: String) : AuthenticationCredentials
