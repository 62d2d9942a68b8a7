// Stand-in for the ledger platform's net.corda.core.crypto API: raw signature bytes.
package net.corda.core.crypto

import net.corda.core.utilities.OpaqueBytes

/** The bytes of a signature; which key made it is known from context. */
open class DigitalSignature(bytes: ByteArray) : OpaqueBytes(bytes)
