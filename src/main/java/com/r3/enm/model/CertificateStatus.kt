/*
 * Enumerates the states a certificate can be in, in a form Corda can serialize.
 */
package com.r3.enm.model

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
enum class CertificateStatus {VALID, SUSPENDED, REVOKED}
