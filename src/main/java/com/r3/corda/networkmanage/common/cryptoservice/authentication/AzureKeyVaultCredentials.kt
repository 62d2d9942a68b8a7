package com.r3.corda.networkmanage.common.cryptoservice.authentication

/**
 * Authentication credentials for Azure Key Vault service.
 */
abstract class AzureKeyVaultCredentials : AuthenticationCredentials
