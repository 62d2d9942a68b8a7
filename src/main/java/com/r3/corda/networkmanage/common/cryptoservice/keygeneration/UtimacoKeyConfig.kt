/*
 * Carries the options for generating one Utimaco key: the alias, which is handed to KeyConfig,
 * plus a curve name, a mechanism number and three flags.
 */
package com.r3.corda.networkmanage.common.cryptoservice.keygeneration

data class UtimacoKeyConfig(override val alias: String,
                            val storeExternal: Boolean,
                            val override: Boolean,
                            val export: Boolean,
                            val curve: String,
                            val genMechanism: Int) : KeyConfig(alias)
