package com.r3.corda.networkmanage.common.cryptoservice.authentication

/**
 * Authentication credentials for Gemalto
 */
abstract class GemaltoAuthenticationCredentials : AuthenticationCredentials
