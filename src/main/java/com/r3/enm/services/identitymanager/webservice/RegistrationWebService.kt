package com.r3.enm.services.identitymanager.webservice

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateSigningRequestSubmission
import com.r3.enm.nsconfig.runtime.RuntimeIssuanceServiceConfig
import com.r3.enm.nspersistence.RequestValidationException
import com.r3.enm.nswebservice.ENMRestHandler
import com.r3.enm.services.identitymanager.VersionInfoValidator
import com.r3.enm.services.identitymanager.workflow.InternalCsrWorkflow
import com.r3.enm.workflow.api.RequestStatus

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import net.corda.core.crypto.internal.cordaBouncyCastleProvider

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest

/**
 * The registration protocol of the nodes: a node posts its certificate signing request, then polls
 * with the returned request id until its certificate chain is issued or the request is rejected.
 */
@Path(RegistrationWebService.CERTIFICATE_PATH)
class RegistrationWebService(private val csrWorkflow: InternalCsrWorkflow,
                             private val serviceConfig: RuntimeIssuanceServiceConfig,
                             ctx_: LoggingContext) : ENMLoggable, ENMRestHandler {
    override val ctx = ctx_.subContext("RegistrationWebService")

    companion object {
        const val CERTIFICATE_PATH = "certificate"
        // Header names are tried in order; the first one present wins (as on the network map).
        val PLATFORM_VERSION_HEADER = listOf("Platform-Version")
        val CLIENT_VERSION_HEADER = listOf("Client-Version")
    }

    private val versionInfoValidator = VersionInfoValidator(
            serviceConfig.versionInfoValidation.minimumPlatformVersion(),
            serviceConfig.versionInfoValidation.newPKIOnly(),
            ctx)

    /**
     * Takes a DER-encoded PKCS#10 request and answers its request id as text. A request the
     * workflow already holds for the same subject and key answers that request's id.
     */
    @POST
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    fun submitRequest(input: ByteArray, @Context headers: HttpHeaders): Response {
        return handleSubmission {
            validateVersionInfo(headers, versionInfoValidator)
            val csr = readCertificateSigningRequest(input)
            opsLogger.info("Received certificate signing request for ${csr.subject}")
            csrWorkflow.createRequest(CertificateSigningRequestSubmission(csr))
        }
    }

    /**
     * 200 with the certificate chain (node certificate first) as a zip of DER files once signed,
     * 204 while the request waits, 401 with the reason once rejected, 404 for an unknown id.
     */
    @GET
    @Path("{requestId}")
    fun retrieveCertificates(@PathParam("requestId") requestId: String): Response {
        val workflowRequest = csrWorkflow.getWorkflowRequest(requestId)
                ?: return textResponse(Response.Status.NOT_FOUND, "Certificate signing request $requestId not found")
        // The certificate path is stored before the status turns DONE, and the plugin may report
        // its own status until it is told, so a stored path counts as signed.
        val certPath = workflowRequest.request.certData?.certPath
        return when {
            certPath != null -> Response.ok(zipCertificates(certPath.certificates.map { it.encoded }), "application/zip").build()
            workflowRequest.status == RequestStatus.REJECTED -> {
                val reason = workflowRequest.rejectionData?.let { data -> listOfNotNull(data.rejectionReason.description, data.remark).joinToString(": ") }
                textResponse(Response.Status.UNAUTHORIZED, "Certificate signing request $requestId rejected" + (reason?.let { ": $it" } ?: ""))
            }
            // The requests are processed every updateInterval, so polling sooner gains nothing.
            else -> Response.noContent().header(HttpHeaders.CACHE_CONTROL, "max-age=${maxOf(1L, serviceConfig.updateInterval() / 1000)}").build()
        }
    }

    private fun zipCertificates(certificates: List<ByteArray>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            certificates.forEachIndexed { index, encoded ->
                zip.putNextEntry(ZipEntry("certificate-$index.cer"))
                zip.write(encoded)
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }
}

/** A submission the service refuses; answered as 400 with [message]. */
internal class SubmissionRejectedException(message: String) : Exception(message)

/**
 * Runs [submit] and answers the request id it returns as text, or 400 with the reason when the
 * submission is refused by this service or by the workflow's validation.
 */
internal fun ENMLoggable.handleSubmission(submit: () -> String): Response {
    return try {
        val requestId = submit()
        opsLogger.info("Certificate signing request accepted: requestId=$requestId")
        textResponse(Response.Status.OK, requestId)
    } catch (e: Exception) {
        when (e) {
            is SubmissionRejectedException, is RequestValidationException, is IllegalArgumentException -> {
                opsLogger.warn("Certificate signing request refused: ${e.message}")
                textResponse(Response.Status.BAD_REQUEST, e.message ?: e.javaClass.simpleName)
            }
            else -> throw e
        }
    }
}

/** Checks the platform and client versions the node sends in its headers. */
internal fun validateVersionInfo(headers: HttpHeaders, validator: VersionInfoValidator) {
    val platformVersionText = RegistrationWebService.PLATFORM_VERSION_HEADER.mapNotNull { headers.getHeaderString(it) }.firstOrNull()
    val platformVersion = platformVersionText?.let {
        it.trim().toIntOrNull() ?: throw SubmissionRejectedException("Platform version '$it' is not a number")
    }
    if (!validator.platformVersionValid(platformVersion)) {
        throw SubmissionRejectedException("Platform version ${platformVersion ?: "(none)"} is below the minimum platform version ${validator.minimumPlatformVersion}")
    }
    val clientVersion = RegistrationWebService.CLIENT_VERSION_HEADER.mapNotNull { headers.getHeaderString(it) }.firstOrNull()
    if (!validator.clientVersionValid(clientVersion)) {
        throw SubmissionRejectedException("Client version ${clientVersion ?: "(none)"} does not support the new PKI")
    }
}

/** Parses a DER-encoded PKCS#10 request and checks that it is signed by the key it carries. */
internal fun readCertificateSigningRequest(input: ByteArray): PKCS10CertificationRequest {
    val csr = try {
        PKCS10CertificationRequest(input)
    } catch (e: Exception) {
        throw SubmissionRejectedException("Malformed certificate signing request: ${e.message}")
    }
    val signatureValid = try {
        csr.isSignatureValid(JcaContentVerifierProviderBuilder().setProvider(cordaBouncyCastleProvider).build(csr.subjectPublicKeyInfo))
    } catch (e: Exception) {
        false
    }
    if (!signatureValid) throw SubmissionRejectedException("The certificate signing request is not signed by its public key")
    return csr
}

internal fun textResponse(status: Response.Status, text: String): Response =
        Response.status(status).entity(text).type(MediaType.TEXT_PLAIN).build()
