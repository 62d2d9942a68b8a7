/*
 * Holds a signing plugin's answer to a network parameters request, shaped the same way as the
 * network map response: a required status, optional signature data and an optional request id.
 * Only a null status fails construction. Equality, hashing and toString ignore requestId, so
 * responses differing only in it are equal and share a hash code.
 */
package com.r3.enm.signingpluginapi.nonca;

import com.r3.enm.signingpluginapi.common.SigningStatus;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.corda.core.serialization.ConstructorForDeserialization;
import net.corda.core.serialization.CordaSerializable;

/**
 * Immutable result of a network parameters submission or status check. requestId is what
 * checkNetworkParametersSubmissionStatus takes to poll later.
 */
@CordaSerializable
public final class NetworkParametersResponse {

    /**
     * Required; a null status throws IllegalArgumentException before any field is set.
     */
    @Nonnull
    private final SigningStatus status;

    /**
     * Stays null for responses made with the two-argument constructor.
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
     * nmSigningData - may be null
     */
    @Nullable
    private final NMSigningData nmSigningData;

    /**
     * nmSigningData - may be null
     */
    @Nullable
    public final NMSigningData getNmSigningData() {
        return nmSigningData;
    }

    public NetworkParametersResponse(@Nonnull SigningStatus status, @Nullable NMSigningData nmSigningData) {
        this(status, nmSigningData, null);
    }

    /**
     * Marked for Corda deserialization, so a serialized response is rebuilt through this
     * three-argument form with requestId intact.
     */
    @ConstructorForDeserialization
    public NetworkParametersResponse(@Nonnull SigningStatus status, @Nullable NMSigningData nmSigningData, @Nullable String requestId) {
        super();
        if (status == null) throw new IllegalArgumentException("Parameter specified as non-null is null: method NetworkParametersResponse.constructor, parameter status");
        this.status = status;
        this.nmSigningData = nmSigningData;
        this.requestId = requestId;
    }

    public String toString() {
        // The text shows status and signing data only; requestId does not appear.
        return "NetworkParametersResponse(status=" + this.status + ", nmSigningData=" + this.nmSigningData + ")";
    }

    public int hashCode() {
        // Null nmSigningData contributes 0, so responses without signing data still hash
        // consistently.
        int result = this.status.hashCode();
        result = result * 31 + (this.nmSigningData == null ? 0 : this.nmSigningData.hashCode());
        return result;
    }

    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof NetworkParametersResponse) {
                NetworkParametersResponse it = (NetworkParametersResponse)other;
                // Status can be compared with equals directly because the constructor guarantees
                // it is set; Objects.equals handles a null nmSigningData on either side.
                if (this.status.equals(it.status) && Objects.equals(this.nmSigningData, it.nmSigningData)) {
                    return true;
                }
            }

            return false;
        }
    }

}
