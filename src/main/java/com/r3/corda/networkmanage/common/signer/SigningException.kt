/*
 * Checked exception whose message and cause may both be null.
 */
package com.r3.corda.networkmanage.common.signer

class SigningException(message: String?, cause: Throwable?) : Exception(message, cause)
