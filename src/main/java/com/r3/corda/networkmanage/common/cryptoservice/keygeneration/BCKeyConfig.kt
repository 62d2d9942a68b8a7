/*
 * Key settings pairing the alias with a password and an algorithm name.
 */
package com.r3.corda.networkmanage.common.cryptoservice.keygeneration

data class BCKeyConfig(override val alias: String, val password: String, val algorithm:String): KeyConfig(alias)
