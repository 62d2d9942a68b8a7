/*
 * Base for key settings; each subclass overrides alias with its own property.
 */
package com.r3.corda.networkmanage.common.cryptoservice.keygeneration

abstract class KeyConfig(open val alias: String)
