package com.r3.enm.services.identitymanager.webservice

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateSigningRequestSubmission
import com.r3.enm.model.CsrRequestType
import com.r3.enm.nsconfig.runtime.RuntimeIssuanceServiceConfig
import com.r3.enm.nswebservice.ENMRestHandler
import com.r3.enm.services.identitymanager.VersionInfoValidator
import com.r3.enm.services.identitymanager.workflow.InternalCsrWorkflow

import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import javax.security.auth.x500.X500Principal
import javax.ws.rs.Consumes
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.core.Context
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import net.corda.core.crypto.Crypto
import net.corda.core.identity.CordaX500Name

import org.bouncycastle.pkcs.PKCS10CertificationRequest

/**
 * Key rotation: a node whose legal name already holds a valid certificate asks for a certificate
 * for a new key. It polls for the result as for a registration (GET /certificate/{requestId}).
 * Served only when the issuance workflow allows key rotation.
 */
@Path(ReissueWebService.REISSUE_PATH)
class ReissueWebService(private val csrWorkflow: InternalCsrWorkflow,
                        serviceConfig: RuntimeIssuanceServiceConfig,
                        ctx_: LoggingContext) : ENMLoggable, ENMRestHandler {
    override val ctx = ctx_.subContext("ReissueWebService")

    companion object {
        const val REISSUE_PATH = "${RegistrationWebService.CERTIFICATE_PATH}/reissue"
        /** Base64 of the DER encoding of the node's current certificate. */
        const val CERTIFICATE_HEADER = "Certificate"
        /** Base64 of a signature over the request body by the current certificate's key. */
        const val SIGNATURE_HEADER = "Signature"
    }

    private val versionInfoValidator = VersionInfoValidator(
            serviceConfig.versionInfoValidation.minimumPlatformVersion(),
            serviceConfig.versionInfoValidation.newPKIOnly(),
            ctx)

    /**
     * Takes a DER-encoded PKCS#10 request for the new key under the unchanged legal name and
     * answers its request id as text. With the current certificate and a signature over the body
     * by its key, the request is REISSUE_SIGNED; without them, REISSUE_UNSIGNED.
     */
    @POST
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    fun submitRequest(input: ByteArray, @Context headers: HttpHeaders): Response {
        return handleSubmission {
            validateVersionInfo(headers, versionInfoValidator)
            val csr = readCertificateSigningRequest(input)
            val certificate = headers.getHeaderString(CERTIFICATE_HEADER)
            val signature = headers.getHeaderString(SIGNATURE_HEADER)
            val type = when {
                certificate == null && signature == null -> CsrRequestType.REISSUE_UNSIGNED
                certificate != null && signature != null -> {
                    verifySignedByCurrentCertificate(csr, input, decodeCertificate(certificate), decodeBase64(SIGNATURE_HEADER, signature))
                    CsrRequestType.REISSUE_SIGNED
                }
                else -> throw SubmissionRejectedException("The headers $CERTIFICATE_HEADER and $SIGNATURE_HEADER go together")
            }
            opsLogger.info("Received certificate reissuance request ($type) for ${csr.subject}")
            try {
                csrWorkflow.createRequest(CertificateSigningRequestSubmission(csr, type = type))
            } catch (e: IllegalStateException) {
                // The workflow's answer when the legal name holds no valid certificate.
                throw SubmissionRejectedException(e.message ?: "No valid certificate for ${csr.subject}")
            }
        }
    }

    private fun verifySignedByCurrentCertificate(csr: PKCS10CertificationRequest, body: ByteArray, certificate: X509Certificate, signature: ByteArray) {
        val certificateName = CordaX500Name.build(certificate.subjectX500Principal)
        if (certificateName != CordaX500Name.build(X500Principal(csr.subject.encoded))) {
            throw SubmissionRejectedException("The certificate signing request's subject ${csr.subject} differs from the certificate's $certificateName")
        }
        if (!csrWorkflow.containsValidCertificate(certificateName.toString(), certificate.serialNumber.toString())) {
            throw SubmissionRejectedException("Certificate ${certificate.serialNumber} of $certificateName is not a valid certificate of this network")
        }
        val signatureValid = try {
            Crypto.doVerify(certificate.publicKey, signature, body)
        } catch (e: Exception) {
            false
        }
        if (!signatureValid) throw SubmissionRejectedException("The request is not signed by the key of certificate ${certificate.serialNumber}")
    }

    private fun decodeCertificate(text: String): X509Certificate = try {
        CertificateFactory.getInstance("X.509").generateCertificate(decodeBase64(CERTIFICATE_HEADER, text).inputStream()) as X509Certificate
    } catch (e: SubmissionRejectedException) {
        throw e
    } catch (e: Exception) {
        throw SubmissionRejectedException("Malformed certificate in header $CERTIFICATE_HEADER: ${e.message}")
    }

    private fun decodeBase64(header: String, text: String): ByteArray = try {
        Base64.getDecoder().decode(text.trim())
    } catch (e: IllegalArgumentException) {
        throw SubmissionRejectedException("Header $header is not Base64")
    }
}
