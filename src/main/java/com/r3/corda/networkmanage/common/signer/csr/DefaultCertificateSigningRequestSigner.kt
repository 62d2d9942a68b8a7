/*
 * Signs certificate signing requests at once with a CA key held by an authenticated signer. sign
 * does its work inside the signer's authentication callback. For each request it issues a client
 * certificate from the PKCS#10 data, builds a certificate path up to the CA chain and marks the
 * result COMPLETED. Because every request finishes before sign returns, status polling has nothing
 * to report.
 */
package com.r3.corda.networkmanage.common.signer.csr

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.Signer
import com.r3.corda.networkmanage.common.utils.getCertRole
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.nsrepository.CertificateSigningRequestRepository
import com.r3.enm.nsutils.HsmX509Utilities
import com.r3.enm.signingpluginapi.ca.CSRResponse
import com.r3.enm.signingpluginapi.ca.CSRSigningData
import com.r3.enm.signingpluginapi.common.SigningStatus
import net.corda.nodeapi.internal.crypto.X509Utilities
import net.corda.nodeapi.internal.crypto.getCertificateType
import net.corda.nodeapi.internal.crypto.getX509
import org.bouncycastle.asn1.x500.X500Name
import java.net.URL
import java.time.Duration

/**
 * validity is truncated to whole days when certificates are made, and crlIssuer, when set, is
 * parsed as an X.500 name for every certificate.
 */
class DefaultCertificateSigningRequestSigner(repository: () -> CertificateSigningRequestRepository,
                                             private val crlDistributionUrl: URL? = null,
                                             private val crlIssuer: String? = null,
                                             private val validity: Duration,
                                             private val signer: Signer,
                                             ctx: LoggingContext) : CertificateSigningRequestSigner(repository, ctx) {
    override fun sign(toSign: Map<String, CertificateSigningRequest>, headless: Boolean, renderer: Renderer, userInfo: UserInfo?): Map<String, CSRResponse> {
        // Results keep the iteration order of toSign, one response per request id. Entries are
        // added only from inside the authentication callback.
        return LinkedHashMap<String, CSRResponse>().apply {
            signer.authenticate(headless, renderer) { authenticatedSigner ->
                toSign.forEach { (reqId, csr) ->
                    val certRole = csr.pkcS10CertificationRequest.getCertRole()
                    // The CA certificate and content signer are looked up again for each request,
                    // always under the authenticated signer's key alias.
                    val caKeyAlias = authenticatedSigner.keyAlias
                    val caCertificate = authenticatedSigner.cryptoService.getCertificate(caKeyAlias).getX509()
                    // Each certificate gets its own serial from the crypto service's random
                    // generator, not from a counter.
                    val newCertificateSerial = authenticatedSigner.cryptoService.generateRandomBigInteger()
                    val certificateType = certRole.getCertificateType()
                    val contentSigner = authenticatedSigner.cryptoService.getSigner(caKeyAlias)
                    // validity.toDays() truncates, so a Duration of 36 hours gives a 1-day
                    // certificate and anything under 24 hours gives 0 days.
                    val nodeCaCert = HsmX509Utilities.createClientCertificate(certificateType = certificateType,
                            caCertificate = caCertificate,
                            caKeyPair = contentSigner,
                            certificationRequest = csr.pkcS10CertificationRequest,
                            serialNumber = newCertificateSerial,
                            days = validity.toDays().toInt(),
                            crlDpURL = crlDistributionUrl?.toString(),
                            crlIssuer = if (crlIssuer != null) X500Name(crlIssuer) else null)

                    // Replace the first certificate of the signer chain with the CA certificate.
                    val signerCertChain = authenticatedSigner.signerCertChain
                    // takeLast(size - 1) drops only the first element, so a chain [A, B, C]
                    // becomes [ca, B, C]. An empty chain makes the count -1, and takeLast throws
                    // IllegalArgumentException.
                    val adjustedSignerCertChain = listOf(caCertificate) + signerCertChain.takeLast(signerCertChain.size - 1)
                    val certPath = X509Utilities.buildCertPath(nodeCaCert, adjustedSignerCertChain)
                    // The authenticated users are stored as the signers value in their string
                    // form.
                    val signingData = CSRSigningData(certPath, authenticatedSigner.authenticatedUsers.toString())
                    this[reqId] = CSRResponse(SigningStatus.COMPLETED, signingData)
                }
            }
        }
    }

    /**
     * This always warns and returns null, because sign completes every request before returning.
     */
    override fun getRequestStatus(requestId: String): CSRResponse? {
        ctx.ops.warn { "Async signing API is not available in the default CA functionality, all signing requests will be signed immediately." }
        return null
    }
}
