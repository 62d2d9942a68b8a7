/*
 * Immutable, Corda-serializable result of a CSR signing request, returned by
 * CASigningPlugin.submitCSR and checkCSRSubmissionStatus. It joins a required status with optional
 * certificate-path data and an optional request id, and its structure mirrors CRLResponse.
 */
package com.r3.enm.signingpluginapi.ca;

import com.r3.enm.signingpluginapi.common.SigningStatus;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.corda.core.serialization.ConstructorForDeserialization;
import net.corda.core.serialization.CordaSerializable;

@CordaSerializable
public final class CSRResponse {

    @Nonnull
    private final SigningStatus status;

    /**
     * Set only by the three-argument constructor; the two-argument form leaves it null, and
     * toString, hashCode and equals ignore it.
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
     * csrSigningData - may be null
     */
    @Nullable
    private final CSRSigningData csrSigningData;

    /**
     * csrSigningData - may be null
     */
    @Nullable
    public final CSRSigningData getCsrSigningData() {
        return csrSigningData;
    }

    /**
     * Delegates with a null request id.
     */
    public CSRResponse(@Nonnull SigningStatus status, @Nullable CSRSigningData csrSigningData) {
        this(status, csrSigningData, null);
    }

    @ConstructorForDeserialization
    public CSRResponse(@Nonnull SigningStatus status, @Nullable CSRSigningData csrSigningData, @Nullable String requestId) {
        super();
        if (status == null) throw new IllegalArgumentException("Parameter specified as non-null is null: method CSRResponse.constructor, parameter status");
        this.status = status;
        this.csrSigningData = csrSigningData;
        this.requestId = requestId;
    }

    public String toString() {
        return "CSRResponse(status=" + this.status + ", csrSigningData=" + this.csrSigningData + ")";
    }

    /**
     * Status hash times 31 plus the data hash; with no csrSigningData the data part is 0, giving
     * status.hashCode() * 31.
     */
    public int hashCode() {
        int result = this.status.hashCode();
        result = result * 31 + (this.csrSigningData == null ? 0 : this.csrSigningData.hashCode());
        return result;
    }

    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof CSRResponse) {
                CSRResponse it = (CSRResponse)other;
                // Objects.equals treats two null csrSigningData values as equal, so two responses
                // with the same status and no data match.
                if (this.status.equals(it.status) && Objects.equals(this.csrSigningData, it.csrSigningData)) {
                    return true;
                }
            }

            return false;
        }
    }

}
