package com.r3.enm.signingpluginapi.common;

import net.corda.core.serialization.CordaSerializable;

/**
 * Status of a signing request sent to a signing plugin. PENDING requests carry a request id that
 * is polled later for the final status.
 */
@CordaSerializable
public enum SigningStatus {
    COMPLETED,
    PENDING,
    FAILED
}
