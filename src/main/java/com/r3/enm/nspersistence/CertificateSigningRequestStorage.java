package com.r3.enm.nspersistence;

import com.r3.enm.model.CertificateSigningRequest;
import com.r3.enm.model.CsrRequestType;
import net.corda.core.crypto.SecureHash;
import net.corda.core.identity.CordaX500Name;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.time.Instant;
import java.util.List;

/**
 * The Identity Manager's certificate signing requests and the certificates issued for them.
 * Declared in Java so that callers may read {@link #getRequests()} as the property {@code requests}
 * as well.
 */
public interface CertificateSigningRequestStorage {
    /**
     * Stored with every request this storage saves.
     */
    String DOORMAN_SIGNATURE = "DOORMAN";

    /**
     * Links the issued certificate path, signed by the key with alias {@code signedBy}, to the
     * request. A request gets at most one certificate path.
     */
    void putCertificatePath(@Nonnull String requestId, @Nonnull CertPath certPath, @Nonnull String signedBy);

    /**
     * @return the id of the new request.
     */
    @Nonnull
    String saveRequest(@Nonnull PKCS10CertificationRequest request, @Nullable String submissionToken, @Nonnull CsrRequestType type);

    @Nullable
    CertificateSigningRequest getRequest(@Nonnull String requestId);

    @Nullable
    List<CertificateSigningRequest> getRequests(@Nonnull SecureHash publicKeyHash);

    @Nullable
    List<CertificateSigningRequest> getRequests(@Nonnull CordaX500Name legalName);

    @Nullable
    List<CertificateSigningRequest> getRequests();

    /**
     * The requests for {@code legalName} whose certificate has this serial number and is valid.
     */
    @Nonnull
    List<CertificateSigningRequest> getValidRequests(@Nonnull CordaX500Name legalName, @Nonnull String serialNumber);

    @Nullable
    CertPath getValidCertificatePath(@Nonnull PublicKey publicKey);

    @Nullable
    CertPath getValidCertificatePath(@Nonnull CordaX500Name legalName);

    void setRequestApprovedTimestamp(@Nonnull String requestId, @Nonnull Instant timestamp);
}
