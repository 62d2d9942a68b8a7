/*
 * Immutable, Corda-serializable payload of a signed CRL: the CRL itself, its signers as a single
 * string, a revocation instant and the revocation requests it covers. CRLResponse carries it when
 * a CRL signing request yields data, and uses its equals and hashCode in its own.
 */
package com.r3.enm.signingpluginapi.ca;

import com.r3.enm.model.CertificateRevocationRequest;

import java.security.cert.X509CRL;
import java.time.Instant;
import java.util.Set;

import javax.annotation.Nonnull;

import net.corda.core.serialization.CordaSerializable;

@CordaSerializable
public final class CRLSigningData {

    @Nonnull
    private final X509CRL crl;

    /**
     * returns the new CRL
     */
    @Nonnull
    public final X509CRL getCrl() {
        return crl;
    }

    @Nonnull
    private final String signers;

    /**
     * returns the signers of the CRL
     */
    @Nonnull
    public final String getSigners() {
        return signers;
    }

    @Nonnull
    private final Instant revocationTime;

    /**
     * returns the revocation timestamp
     */
    @Nonnull
    public final Instant getRevocationTime() {
        return revocationTime;
    }

    @Nonnull
    private final Set<CertificateRevocationRequest> revokedRequests;

    /**
     * returns the set of revocation requests that are revoked
     */
    @Nonnull
    public final Set<CertificateRevocationRequest> getRevokedRequests() {
        return revokedRequests;
    }

    public CRLSigningData(@Nonnull X509CRL crl,
                          @Nonnull String signers,
                          @Nonnull Instant revocationTime,
                          @Nonnull Set<CertificateRevocationRequest> revokedRequests) {
        super();
        if (crl == null) throw new IllegalArgumentException("Parameter specified as non-null is null: method CRLSigningData.constructor, parameter crl");
        if (signers == null) throw new IllegalArgumentException("Parameter specified as non-null is null: method CRLSigningData.constructor, parameter signers");
        if (revocationTime == null) throw new IllegalArgumentException("Parameter specified as non-null is null: method CRLSigningData.constructor, parameter revocationTime");
        if (revokedRequests == null) throw new IllegalArgumentException("Parameter specified as non-null is null: method CRLSigningData.constructor, parameter revokedRequests");
        this.crl = crl;
        this.signers = signers;
        this.revocationTime = revocationTime;
        // The set is stored as passed, not copied, so a caller who keeps and changes it also
        // changes what getRevokedRequests returns and the hash code.
        this.revokedRequests = revokedRequests;
    }

    public String toString() {
        return "CRLSigningData(crl=" + this.crl + ", signers=" + this.signers + ", revocationTime=" + this.revocationTime + ", revokedRequests=" + this.revokedRequests + ")";
    }

    /**
     * All four fields are non-null after construction, so none needs a null guard; each step
     * multiplies by 31 and adds the next field's hash, in the same field order as equals.
     */
    public int hashCode() {
        int result = crl.hashCode();
        result = result * 31 + signers.hashCode();
        result = result * 31 + revocationTime.hashCode();
        result = result * 31 + revokedRequests.hashCode();
        return result;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof CRLSigningData) {
                CRLSigningData it = (CRLSigningData)other;
                // The set comparison is by elements, so two sets holding equal revocation requests
                // match whatever their implementation class.
                if (this.crl.equals(it.crl) && this.signers.equals(it.signers) && this.revocationTime.equals(it.revocationTime) && this.revokedRequests.equals(it.revokedRequests)) {
                    return true;
                }
            }

            return false;
        }
    }

}
