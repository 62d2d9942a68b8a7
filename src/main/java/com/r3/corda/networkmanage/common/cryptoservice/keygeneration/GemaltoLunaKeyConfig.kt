/*
 * Luna key settings; the crypto service reads alias and curve from it.
 */
package com.r3.corda.networkmanage.common.cryptoservice.keygeneration

data class GemaltoLunaKeyConfig(override val alias: String, val curve:  String) : KeyConfig(alias)
