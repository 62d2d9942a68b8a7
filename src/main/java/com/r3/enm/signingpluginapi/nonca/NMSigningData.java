package com.r3.enm.signingpluginapi.nonca;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import net.corda.core.serialization.CordaSerializable;

/**
 * Immutable signature over a serialized network map or network parameters, with the signing
 * certificate and the chain of its parent certificates.
 */
@CordaSerializable
public final class NMSigningData {

    @Nonnull
    private final X509Certificate signerCertificate;

    /**
     * returns the certificate of the signing key
     */
    @Nonnull
    public final X509Certificate getSignerCertificate() {
        return signerCertificate;
    }

    @Nonnull
    private final List<X509Certificate> parentCertsChain;

    /**
     * returns the parent certificates of the signer certificate
     */
    @Nonnull
    public final List<X509Certificate> getParentCertsChain() {
        return parentCertsChain;
    }

    @Nonnull
    private final byte[] signature;

    /**
     * returns the signature bytes
     */
    @Nonnull
    public final byte[] getSignature() {
        return signature;
    }

    /**
     * All three arguments are required. A null one fails with IllegalArgumentException.
     */
    public NMSigningData(@Nonnull X509Certificate signerCertificate,
                         @Nonnull List<X509Certificate> parentCertsChain,
                         @Nonnull byte[] signature) {
        super();
        if (signerCertificate == null) throw new IllegalArgumentException("Parameter specified as non-null is null: method NMSigningData.constructor, parameter signerCertificate");
        if (parentCertsChain == null) throw new IllegalArgumentException("Parameter specified as non-null is null: method NMSigningData.constructor, parameter parentCertsChain");
        if (signature == null) throw new IllegalArgumentException("Parameter specified as non-null is null: method NMSigningData.constructor, parameter signature");
        this.signerCertificate = signerCertificate;
        this.parentCertsChain = parentCertsChain;
        this.signature = signature;
    }

    public String toString() {
        return "NMSigningData(signerCertificate=" + this.signerCertificate + ", parentCertsChain=" + this.parentCertsChain + ", signature=" + Arrays.toString(this.signature) + ")";
    }

    public int hashCode() {
        // The signature is hashed by content, as equals compares it.
        int result = signerCertificate.hashCode();
        result = result * 31 + parentCertsChain.hashCode();
        result = result * 31 + Arrays.hashCode(signature);
        return result;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof NMSigningData) {
                NMSigningData it = (NMSigningData)other;
                if (this.signerCertificate.equals(it.signerCertificate) && this.parentCertsChain.equals(it.parentCertsChain) && Arrays.equals(this.signature, it.signature)) {
                    return true;
                }
            }

            return false;
        }
    }
}
