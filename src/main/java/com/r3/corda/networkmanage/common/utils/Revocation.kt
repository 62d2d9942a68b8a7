/*
 * Value for one revoked certificate: its serial number, the revocation date and a reason that may
 * be null.
 */
package com.r3.corda.networkmanage.common.utils

import java.math.BigInteger
import java.security.cert.CRLReason
import java.util.Date

data class Revocation(val certificateSerialNumber: BigInteger, val revocationDate: Date, val revocationReason: CRLReason?)
