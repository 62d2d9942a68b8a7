/*
 * Wraps each admin v1 operation in a blocking call that builds a request object, sends it with the
 * caller's authentication token and turns the JSON reply into a typed response object. Every
 * public method takes the same path: internalSend from AdminClient, get() on its result,
 * processResponse to extract the body, then readValue on the inherited mapper. A null result
 * becomes an RpcClientException with CLIENT_RESPONSE_MISSING_BODY, and an IOException raised while
 * deserializing becomes one with CLIENT_RESPONSE_PROCESSING_ERROR that keeps the original as its
 * cause. The class declares no properties of its own; its constructor creates a new
 * ClientDispatcher from the given logger and falls back to a default SocketConfig when none is
 * passed.
 */
package com.r3.enm.admin.client

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.ObjectMapper
import com.r3.enm.admin.api.GetAllCertificateRevocationRequestsRequestV1
import com.r3.enm.admin.api.GetAllCertificateRevocationRequestsResponseV1
import com.r3.enm.admin.api.GetAllCertificateSigningRequestsRequestV1
import com.r3.enm.admin.api.GetAllCertificateSigningRequestsResponseV1
import com.r3.enm.admin.api.GetAllSupportedVersionsRequestV1
import com.r3.enm.admin.api.GetAllSupportedVersionsResponseV1
import com.r3.enm.admin.api.GetApprovalPluginsRequestV1
import com.r3.enm.admin.api.GetApprovalPluginsResponseV1
import com.r3.enm.admin.api.GetApprovedCertificateRevocationRequestsRequestV1
import com.r3.enm.admin.api.GetApprovedCertificateRevocationRequestsResponseV1
import com.r3.enm.admin.api.GetApprovedCertificateSigningRequestsRequestV1
import com.r3.enm.admin.api.GetApprovedCertificateSigningRequestsResponseV1
import com.r3.enm.admin.api.GetCertificatePathRequestV1
import com.r3.enm.admin.api.GetCertificatePathResponseV1
import com.r3.enm.admin.api.GetCertificateRevocationListIssuersRequestV1
import com.r3.enm.admin.api.GetCertificateRevocationListIssuersResponseV1
import com.r3.enm.admin.api.GetCertificateRevocationListRequestV1
import com.r3.enm.admin.api.GetCertificateRevocationListResponseV1
import com.r3.enm.admin.api.GetCertificateRevocationRequestsWaitingApprovalRequestV1
import com.r3.enm.admin.api.GetCertificateRevocationRequestsWaitingApprovalResponseV1
import com.r3.enm.admin.api.GetCertificateSigningRequestsWaitingApprovalRequestV1
import com.r3.enm.admin.api.GetCertificateSigningRequestsWaitingApprovalResponseV1
import com.r3.enm.admin.api.SubmitCertificateRevocationRequestWithLegalNameRequestV1
import com.r3.enm.admin.api.SubmitCertificateRevocationRequestWithLegalNameResponseV1
import com.r3.enm.admin.api.SubmitCertificateRevocationRequestWithRequestIdRequestV1
import com.r3.enm.admin.api.SubmitCertificateRevocationRequestWithRequestIdResponseV1
import com.r3.enm.admin.api.SubmitCertificateRevocationRequestWithSerialRequestV1
import com.r3.enm.admin.api.SubmitCertificateRevocationRequestWithSerialResponseV1
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.socketsapi.NSNettyLogger
import java.io.IOException
import java.math.BigInteger
import java.net.SocketAddress
import java.security.cert.CRLReason

/** An Admin v1 RPC client implementation. */
class IdentityManagerClientV1(
        remoteAddress: SocketAddress,
        jsonParser: ObjectMapper,
        logger: NSNettyLogger,
        config: SocketConfig = SocketConfig()
) : AdminClient(remoteAddress, ClientDispatcher(logger), logger, jsonParser, config) {
    /**
     * Asks the server which versions it supports; the request has no fields, so the token is the
     * only input from the caller. This body throws only RpcClientException, so the declared
     * RpcServerException can only come out of the inherited send and response-handling calls.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getAllSupportedVersions(authenticationToken: String): GetAllSupportedVersionsResponseV1 {
        // A new request object is built on every call, so no request state carries over between
        // calls on the same client.
        val req = GetAllSupportedVersionsRequestV1()
        // The steps must run in this order: get() supplies the reply before processResponse
        // inspects it. The elvis branch fires whenever the let block yields null. That covers a
        // null from processResponse, and also a null from readValue, which Jackson returns when
        // the body is the JSON literal null. Both cases surface as a missing body rather than as a
        // null response.
        return processResponse(internalSend(req, authenticationToken).get())?.let { responseBody ->
            try {
                // The constructor parameter is only passed on to AdminClient and not stored here,
                // so jsonParser resolves to the member inherited from AdminClient. The class
                // literal alone selects the response type.
                jsonParser.readValue(responseBody, GetAllSupportedVersionsResponseV1::class.java)
            } catch (e: IOException) {
                // Wrapping turns Jackson's checked IOException family into the client's own
                // exception type and error code, keeping the underlying failure as cause for
                // diagnosis.
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } ?: throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
    }

    /**
     * Lists certificate signing requests still waiting for approval; the token is the only
     * parameter.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getCertificateSigningRequestsWaitingApproval(authenticationToken: String): GetCertificateSigningRequestsWaitingApprovalResponseV1 {
        val req = GetCertificateSigningRequestsWaitingApprovalRequestV1()
        // Identical to the sequence in getAllSupportedVersions; only the request and response
        // classes differ. Any change to error handling therefore has to be repeated in every
        // method of this class.
        return processResponse(internalSend(req, authenticationToken).get())?.let { responseBody ->
            try {
                jsonParser.readValue(responseBody, GetCertificateSigningRequestsWaitingApprovalResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } ?: throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
    }

    /**
     * Fetches certificate signing requests that have already been approved, using the same send,
     * unwrap and parse sequence.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getApprovedCertificateSigningRequests(authenticationToken: String): GetApprovedCertificateSigningRequestsResponseV1 {
        val req = GetApprovedCertificateSigningRequestsRequestV1()
        return processResponse(internalSend(req, authenticationToken).get())?.let { responseBody ->
            try {
                jsonParser.readValue(responseBody, GetApprovedCertificateSigningRequestsResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } ?: throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
    }

    /**
     * Fetches the certificate path for one legal entity. legalEntityName goes into the request
     * unchanged, and this side applies no blank or format check.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getCertificatePath(authenticationToken: String, legalEntityName: String): GetCertificatePathResponseV1 {
        val req = GetCertificatePathRequestV1(legalEntityName)
        return processResponse(internalSend(req, authenticationToken).get())?.let { responseBody ->
            try {
                // If the reply is not a GetCertificatePathResponseV1, the failure shows up here as
                // CLIENT_RESPONSE_PROCESSING_ERROR, not as a server error.
                jsonParser.readValue(responseBody, GetCertificatePathResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } ?: throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
    }

    /**
     * Submits a revocation that names the certificate by its serial number. The serial, the
     * java.security.cert.CRLReason value and the reporter are handed to the request constructor
     * without any checks. For example, serial 4660 with reason KEY_COMPROMISE and reporter ops
     * becomes SubmitCertificateRevocationRequestWithSerialRequestV1(4660, KEY_COMPROMISE, ops).
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun submitCertificateRevocationRequestWithSerial(authenticationToken: String, certificateSerialNumber: BigInteger, reason: CRLReason, reporter: String): SubmitCertificateRevocationRequestWithSerialResponseV1 {
        // Argument order must match the request constructor: identifier first, then reason, then
        // reporter. The two other submit methods below use the same order.
        val req = SubmitCertificateRevocationRequestWithSerialRequestV1(certificateSerialNumber, reason, reporter)
        return processResponse(internalSend(req, authenticationToken).get())?.let { responseBody ->
            try {
                jsonParser.readValue(responseBody, SubmitCertificateRevocationRequestWithSerialResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } ?: throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
    }

    /**
     * Submits a revocation that names its target by csrRequestId instead of a serial number.
     * Reason and reporter are handled exactly as in the serial variant.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun submitCertificateRevocationRequestWithRequestId(authenticationToken: String, csrRequestId: String, reason: CRLReason, reporter: String): SubmitCertificateRevocationRequestWithRequestIdResponseV1 {
        val req = SubmitCertificateRevocationRequestWithRequestIdRequestV1(csrRequestId, reason, reporter)
        // Each submit method uses its own response class, so a change to one request shape does
        // not touch the parsing of the others.
        return processResponse(internalSend(req, authenticationToken).get())?.let { responseBody ->
            try {
                jsonParser.readValue(responseBody, SubmitCertificateRevocationRequestWithRequestIdResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } ?: throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
    }

    /**
     * Submits a revocation that names its target by legalName. The string goes into the request
     * unchanged, so matching against stored names happens wherever the request is handled, not
     * here.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun submitCertificateRevocationRequestWithLegalName(authenticationToken: String, legalName: String, reason: CRLReason, reporter: String): SubmitCertificateRevocationRequestWithLegalNameResponseV1 {
        val req = SubmitCertificateRevocationRequestWithLegalNameRequestV1(legalName, reason, reporter)
        return processResponse(internalSend(req, authenticationToken).get())?.let { responseBody ->
            try {
                jsonParser.readValue(responseBody, SubmitCertificateRevocationRequestWithLegalNameResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } ?: throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
    }

    /**
     * Lists certificate revocation requests still waiting for approval; the request carries no
     * fields beyond what internalSend adds with the token.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getCertificateRevocationRequestsWaitingApproval(authenticationToken: String): GetCertificateRevocationRequestsWaitingApprovalResponseV1 {
        val req = GetCertificateRevocationRequestsWaitingApprovalRequestV1()
        // A null body here means no response payload at all, not an empty list. It raises
        // CLIENT_RESPONSE_MISSING_BODY rather than returning an empty result.
        return processResponse(internalSend(req, authenticationToken).get())?.let { responseBody ->
            try {
                jsonParser.readValue(responseBody, GetCertificateRevocationRequestsWaitingApprovalResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } ?: throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
    }

    /**
     * Fetches revocation requests that have already been approved, using the same blocking send
     * and parse sequence.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getApprovedCertificateRevocationRequests(authenticationToken: String): GetApprovedCertificateRevocationRequestsResponseV1 {
        val req = GetApprovedCertificateRevocationRequestsRequestV1()
        return processResponse(internalSend(req, authenticationToken).get())?.let { responseBody ->
            try {
                jsonParser.readValue(responseBody, GetApprovedCertificateRevocationRequestsResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } ?: throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
    }

    /**
     * Fetches a certificate revocation list. issuer is nullable and is placed in the request as
     * given; this method substitutes no default for null.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getCertificateRevocationList(authenticationToken: String, issuer: String?): GetCertificateRevocationListResponseV1 {
        // Passing null and passing a specific issuer produce the same request class. Only the
        // issuer field differs, so any selection based on it happens after the request leaves this
        // method.
        val req = GetCertificateRevocationListRequestV1(issuer)
        return processResponse(internalSend(req, authenticationToken).get())?.let { responseBody ->
            try {
                jsonParser.readValue(responseBody, GetCertificateRevocationListResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } ?: throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
    }

    /**
     * Lists the issuers known for revocation lists, with a token-only request.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getCertificateRevocationListIssuers(authenticationToken: String): GetCertificateRevocationListIssuersResponseV1 {
        val req = GetCertificateRevocationListIssuersRequestV1()
        return processResponse(internalSend(req, authenticationToken).get())?.let { responseBody ->
            try {
                // Deserialization failures here are wrapped exactly as elsewhere, so callers
                // cannot tell from the error code which operation's body was malformed; the
                // message and cause carry the detail.
                jsonParser.readValue(responseBody, GetCertificateRevocationListIssuersResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } ?: throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
    }

    /**
     * Fetches the approval plugins; the request carries no parameters.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getApprovalPlugins(authenticationToken: String): GetApprovalPluginsResponseV1 {
        val req = GetApprovalPluginsRequestV1()
        return processResponse(internalSend(req, authenticationToken).get())?.let { responseBody ->
            try {
                jsonParser.readValue(responseBody, GetApprovalPluginsResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } ?: throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
    }

    /**
     * Fetches one page of certificate signing requests. pageSize and pageNumber are forwarded
     * without range checks, so zero or negative values reach the request as given. For example,
     * pageSize 50 and pageNumber 2 become GetAllCertificateSigningRequestsRequestV1(50, 2);
     * whether pages count from zero or one is not fixed here.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getAllCertificateSigningRequestsWithStatus(authenticationToken: String, pageSize: Int, pageNumber: Int): GetAllCertificateSigningRequestsResponseV1 {
        // Constructor order is pageSize then pageNumber; swapping the two arguments would still
        // compile, because both are Int.
        val req = GetAllCertificateSigningRequestsRequestV1(pageSize, pageNumber)
        return processResponse(internalSend(req, authenticationToken).get())?.let { responseBody ->
            try {
                jsonParser.readValue(responseBody, GetAllCertificateSigningRequestsResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } ?: throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
    }

    /**
     * Same paging contract as getAllCertificateSigningRequestsWithStatus, applied to revocation
     * requests. Both Int arguments are forwarded unchecked and in the same order.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getAllCertificateRevocationRequestsWithStatus(authenticationToken: String, pageSize: Int, pageNumber: Int): GetAllCertificateRevocationRequestsResponseV1 {
        val req = GetAllCertificateRevocationRequestsRequestV1(pageSize, pageNumber)
        return processResponse(internalSend(req, authenticationToken).get())?.let { responseBody ->
            try {
                // Each call returns a single response object for the requested page. A caller that
                // wants every record has to call again with the next page number.
                jsonParser.readValue(responseBody, GetAllCertificateRevocationRequestsResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } ?: throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
    }
}
