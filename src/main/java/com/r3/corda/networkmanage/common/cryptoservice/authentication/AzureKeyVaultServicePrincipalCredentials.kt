package com.r3.corda.networkmanage.common.cryptoservice.authentication

import java.nio.file.Path

/**
 * Authentication credentials for Azure Key Vault service object principal authentication.
 *
 * @param keyStorePath Path to the KeyStore file.
 * @param keyStorePassword KeyStore password
 * @param alias Alias in keystore of the keypair.
 * @param clientId UUID A Client ID corresponding to an Application ID of Azure AD Service Principal.
 */
data class AzureKeyVaultServicePrincipalCredentials(val keyStorePath: Path, val keyStorePassword: String, val alias: String, val clientId: String) : AzureKeyVaultCredentials()
