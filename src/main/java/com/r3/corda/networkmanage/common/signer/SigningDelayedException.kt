/*
 * Unchecked exception that carries a message and the id of the request it concerns.
 */
package com.r3.corda.networkmanage.common.signer

class SigningDelayedException(message: String, val requestId: String) : RuntimeException(message)
