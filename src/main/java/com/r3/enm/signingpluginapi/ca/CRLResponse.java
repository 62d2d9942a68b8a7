/*
 * Immutable, Corda-serializable result of a CRL signing request, returned by
 * CASigningPlugin.submitCRL and checkCRLSubmissionStatus. It pairs a required status with optional
 * signed CRL data and an optional request id. The id is left out of toString, hashCode and equals.
 */
package com.r3.enm.signingpluginapi.ca;

import com.r3.enm.signingpluginapi.common.SigningStatus;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.corda.core.serialization.ConstructorForDeserialization;
import net.corda.core.serialization.CordaSerializable;

@CordaSerializable
public final class CRLResponse {

    @Nonnull
    private final SigningStatus status;

    /**
     * Only the three-argument constructor sets this; the two-argument one leaves it null.
     */
    @Nullable
    private final String requestId;

    /**
     * returns the signing request status
     */
    @Nonnull
    public final SigningStatus getStatus() {
        return status;
    }

    /**
     * returns the request id
     */
    @Nullable
    public String getRequestId() {
        return requestId;
    }

    /**
     * crlSigningData - may be null
     */
    @Nullable
    private final CRLSigningData crlSigningData;

    /**
     * crlSigningData - may be null
     */
    @Nullable
    public final CRLSigningData getCrlSigningData() {
        return crlSigningData;
    }

    /**
     * Delegates with a null request id.
     */
    public CRLResponse(@Nonnull SigningStatus status, @Nullable CRLSigningData crlSigningData) {
        this(status, crlSigningData, null);
    }

    @ConstructorForDeserialization
    public CRLResponse(@Nonnull SigningStatus status, @Nullable CRLSigningData crlSigningData, @Nullable String requestId) {
        super();
        if (status == null) throw new IllegalArgumentException("Parameter specified as non-null is null: method CRLResponse.constructor, parameter status");
        this.status = status;
        this.crlSigningData = crlSigningData;
        this.requestId = requestId;
    }

    public String toString() {
        return "CRLResponse(status=" + this.status + ", crlSigningData=" + this.crlSigningData + ")";
    }

    /**
     * Status hash times 31 plus the data hash; a null crlSigningData contributes 0, so the result
     * is then status.hashCode() * 31.
     */
    public int hashCode() {
        int result = this.status.hashCode();
        result = result * 31 + (this.crlSigningData == null ? 0 : this.crlSigningData.hashCode());
        return result;
    }

    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof CRLResponse) {
                CRLResponse it = (CRLResponse)other;
                // Responses that differ only in requestId compare equal, matching hashCode.
                if (this.status.equals(it.status) && Objects.equals(this.crlSigningData, it.crlSigningData)) {
                    return true;
                }
            }

            return false;
        }
    }
}
