/*
 * Key settings for Azure Key Vault: the inherited alias plus a curve name.
 */
package com.r3.corda.networkmanage.common.cryptoservice.keygeneration

data class AzureKeyVaultKeyConfig(override val alias: String, val curve:  String) : KeyConfig(alias)
