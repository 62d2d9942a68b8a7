package com.r3.enm.services.identitymanager.webservice

import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.LoadingCache
import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateRevocationRequestSubmission
import com.r3.enm.nspersistence.CertificateRevocationListStorage
import com.r3.enm.nspersistence.impl.CertificateNotFoundException
import com.r3.enm.nspersistence.impl.InvalidRevocationReasonException
import com.r3.enm.nswebservice.ENMRestHandler
import com.r3.enm.services.identitymanager.workflow.InternalCrrWorkflow

import java.time.Duration
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import net.corda.core.serialization.deserialize

/**
 * Serves the certificate revocation lists named in the certificates' CRL distribution points, and
 * takes the nodes' certificate revocation requests.
 */
@Path("")
class CertificateRevocationWebService(private val crlStorage: CertificateRevocationListStorage,
                                      private val crlBytesMap: Map<String, ByteArray>,
                                      private val crrWorkflow: InternalCrrWorkflow,
                                      ctx_: LoggingContext,
                                      cacheTimeout: Duration) : ENMLoggable, ENMRestHandler {
    override val ctx = ctx_.subContext("CertificateRevocationWebService")

    companion object {
        const val CRL_PATH = "certificate-revocation-list"
        const val CRR_PATH = "certificate-revocation-request"
    }

    /**
     * Keyed by the upper-cased issuer: a CRL file given in the config, else the stored CRL of that
     * issuer. A missing CRL is not cached, so it is looked up again on the next request.
     */
    private val crlCache: LoadingCache<String, ByteArray?> = Caffeine.newBuilder()
            .expireAfterWrite(cacheTimeout)
            .build { issuer -> crlBytesMap[issuer] ?: crlStorage.getCertificateRevocationList(issuer)?.encoded }

    /**
     * The DER-encoded CRL of [issuer] ("doorman", "root", "tls", ...: matched upper-cased); 404 when
     * there is none.
     */
    @GET
    @Path("$CRL_PATH/{issuer}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    fun getCertificateRevocationList(@PathParam("issuer") issuer: String): Response {
        val crl = crlCache.get(issuer.uppercase())
                ?: return textResponse(Response.Status.NOT_FOUND, "No certificate revocation list for issuer $issuer")
        return Response.ok(crl, MediaType.APPLICATION_OCTET_STREAM).build()
    }

    /**
     * Takes a serialized [CertificateRevocationRequestSubmission] and answers the request id as
     * text; 400 when the body is not one, the reason is not supported or no valid certificate
     * matches.
     */
    @POST
    @Path(CRR_PATH)
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    fun submitRequest(input: ByteArray): Response {
        val submission = try {
            input.deserialize<CertificateRevocationRequestSubmission>()
        } catch (e: Exception) {
            opsLogger.warn("Malformed certificate revocation request: ${e.message}")
            return textResponse(Response.Status.BAD_REQUEST, "Malformed certificate revocation request: ${e.message}")
        }
        return try {
            val requestId = crrWorkflow.createRequest(submission)
            opsLogger.info("Certificate revocation request accepted: requestId=$requestId, reporter=${submission.reporter}")
            textResponse(Response.Status.OK, requestId)
        } catch (e: Exception) {
            when (e) {
                is InvalidRevocationReasonException, is CertificateNotFoundException, is IllegalArgumentException -> {
                    opsLogger.warn("Certificate revocation request refused: ${e.message}")
                    textResponse(Response.Status.BAD_REQUEST, e.message ?: e.javaClass.simpleName)
                }
                else -> throw e
            }
        }
    }
}
