/*
 * Immutable, Corda-serializable payload of a signed CSR, holding the certificate path and its
 * signers as one string; CSRResponse carries it and relies on its equals and hashCode.
 */
package com.r3.enm.signingpluginapi.ca;

import java.security.cert.CertPath;

import javax.annotation.Nonnull;

import net.corda.core.serialization.CordaSerializable;

@CordaSerializable
public final class CSRSigningData {

    @Nonnull
    private final CertPath certPath;

    /**
     * The certificate path
     */
    @Nonnull
    public final CertPath getCertPath() {
        return certPath;
    }

    @Nonnull
    private final String signers;

    /**
     * Certificate path signers
     */
    @Nonnull
    public final String getSigners() {
        return signers;
    }

    /**
     * Both arguments are null-checked, certPath first, so a null one is reported by name in an
     * IllegalArgumentException.
     */
    public CSRSigningData(@Nonnull CertPath certPath, @Nonnull String signers) {
        super();
        if (certPath == null) throw new IllegalArgumentException("Parameter specified as non-null is null: method CSRSigningData.constructor, parameter certPath");
        if (signers == null) throw new IllegalArgumentException("Parameter specified as non-null is null: method CSRSigningData.constructor, parameter signers");
        this.certPath = certPath;
        this.signers = signers;
    }

    public String toString() {
        return "CSRSigningData(certPath=" + this.certPath + ", signers=" + this.signers + ")";
    }

    /**
     * The path hash times 31 plus the signers hash; no null guard is needed since the constructor
     * rejects nulls.
     */
    public int hashCode() {
        int result = certPath.hashCode();
        result = result * 31 + signers.hashCode();
        return result;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof CSRSigningData) {
                CSRSigningData it = (CSRSigningData)other;
                // CertPath equality compares type and certificate list, so paths built separately
                // from the same certificates match.
                if (this.certPath.equals(it.certPath) && this.signers.equals(it.signers)) {
                    return true;
                }
            }

            return false;
        }
    }
}
