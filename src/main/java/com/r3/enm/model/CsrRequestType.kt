/*
 * Separates a plain CSR from signed or unsigned reissue requests, in a form Corda can serialize.
 */
package com.r3.enm.model

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
enum class CsrRequestType {
    CSR, REISSUE_SIGNED, REISSUE_UNSIGNED
}
