/*
 * Sends admin RPC calls over a socket and returns typed replies, blocking until each reply has
 * arrived. Every public method follows the same path: it wraps its arguments in a versioned
 * request object, sends it with the caller's authentication token through the inherited
 * internalSend, takes the result through get() and casts it to RpcResponseMessage, then reads the
 * body into the matching response class with the shared ObjectMapper. The class keeps no state of
 * its own, since the connection, dispatcher and parser all live in AdminClient. A reply with no
 * body and a body that cannot be read both become RpcClientException, with different
 * AdminRpcErrors codes.
 */
package com.r3.enm.admin.client

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.ObjectMapper
import com.r3.enm.admin.api.GetAllSigningProcessesReponseV1
import com.r3.enm.admin.api.GetAllSigningProcessesRequestV1
import com.r3.enm.admin.api.GetAllSupportedVersionsRequestV1
import com.r3.enm.admin.api.GetAllSupportedVersionsResponseV1
import com.r3.enm.admin.api.GetCertificateRevocationRequestsRequestV1
import com.r3.enm.admin.api.GetCertificateRevocationRequestsResponseV1
import com.r3.enm.admin.api.GetCertificateSigningRequestsRequestV1
import com.r3.enm.admin.api.GetCertificateSigningRequestsResponseV1
import com.r3.enm.admin.api.GetCurrentCertificateRevocationListRequestV1
import com.r3.enm.admin.api.GetCurrentCertificateRevocationListResponseV1
import com.r3.enm.admin.api.GetSubzoneMaterialRequestV1
import com.r3.enm.admin.api.GetSubzoneMaterialResponseV1
import com.r3.enm.admin.api.GetUnsignedNetworkMapRequestV1
import com.r3.enm.admin.api.GetUnsignedNetworkMapResponseV1
import com.r3.enm.admin.api.GetUnsignedNetworkParametersRequestV1
import com.r3.enm.admin.api.GetUnsignedNetworkParametersResponseV1
import com.r3.enm.admin.api.GetZoneMaterialRequestV1
import com.r3.enm.admin.api.GetZoneMaterialResponseV1
import com.r3.enm.admin.api.SignCertificateRevocationListRequestV1
import com.r3.enm.admin.api.SignCertificateRevocationListResponseV1
import com.r3.enm.admin.api.SignCertificateSigningRequestsRequestV1
import com.r3.enm.admin.api.SignCertificateSigningRequestsResponseV1
import com.r3.enm.admin.api.SignNetworkMapRequestV1
import com.r3.enm.admin.api.SignNetworkMapResponseV1
import com.r3.enm.admin.api.SignNetworkParametersRequestV1
import com.r3.enm.admin.api.SignNetworkParametersResponseV1
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.admin.api.handlers.RpcResponseMessage
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.socketsapi.NSNettyLogger
import java.io.IOException
import java.net.SocketAddress

/**
 * The class is open so it can be subclassed, and a new ClientDispatcher is built from the logger
 * for each instance. jsonParser is not declared as a property here, so the methods below use the
 * one inherited from AdminClient. config falls back to a default SocketConfig when the caller
 * omits it.
 */
open class SignerClientV1(remoteAddress: SocketAddress, jsonParser: ObjectMapper, logger: NSNettyLogger, config: SocketConfig = SocketConfig()) : AdminClient(remoteAddress, ClientDispatcher(logger), logger, jsonParser, config) {

    @Throws(RpcServerException::class, RpcClientException::class)
    fun getAllSigners(authenticationToken: String): GetAllSigningProcessesReponseV1 {
        // The request takes no arguments, so the token sent alongside it is the only input the
        // caller supplies.
        val req = GetAllSigningProcessesRequestV1()
        // get() is called straight away, so this method does not return until the send has
        // produced its result. If that result is not an RpcResponseMessage, the cast throws
        // ClassCastException rather than RpcClientException.
        val response = internalSend(req, authenticationToken).get() as RpcResponseMessage
        // processResponse handles the reply envelope and returns the body to parse, or null when
        // there is none. The null case is handled below as a missing body.
        val body = processResponse(response)
        // A body must exist before parsing, because readValue needs input. A null body goes to the
        // else branch and is never passed to Jackson.
        if(body != null) {
            try {
                // readValue maps the JSON body onto the exact response class for this call, so a
                // body shaped for another call fails here or yields unset fields, depending on the
                // mapper's settings.
                return jsonParser.readValue(body, GetAllSigningProcessesReponseV1::class.java)
            } catch (e: IOException) {
                // Failures while reading are wrapped with CLIENT_RESPONSE_PROCESSING_ERROR, and
                // the original exception is kept as the cause so the Jackson detail stays
                // available.
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } else {
            // CLIENT_RESPONSE_MISSING_BODY keeps an empty reply apart from one that arrived but
            // could not be parsed, which uses CLIENT_RESPONSE_PROCESSING_ERROR.
            throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    @Throws(RpcServerException::class, RpcClientException::class)
    fun getAllSupportedVersions(authenticationToken: String): GetAllSupportedVersionsResponseV1 {
        // This method, like getAllSigners, sends an empty request and differs only in the response
        // class it decodes.
        val req = GetAllSupportedVersionsRequestV1()
        val response = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if(body != null) {
            try {
                return jsonParser.readValue(body, GetAllSupportedVersionsResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    @Throws(RpcServerException::class, RpcClientException::class)
    fun getCertificateSigningRequests(authenticationToken: String): GetCertificateSigningRequestsResponseV1 {
        // No filter or paging value is sent, so whatever selection of signing requests the reply
        // holds is decided on the far side.
        val req = GetCertificateSigningRequestsRequestV1()
        val response = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if(body != null) {
            try {
                return jsonParser.readValue(body, GetCertificateSigningRequestsResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    @Throws(RpcServerException::class, RpcClientException::class)
    fun getCertificateRevocationRequests(authenticationToken: String): GetCertificateRevocationRequestsResponseV1 {
        // This request is also built with no arguments, and the reply is decoded into the
        // revocation-requests response class.
        val req = GetCertificateRevocationRequestsRequestV1()
        val response = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if(body != null) {
            try {
                return jsonParser.readValue(body, GetCertificateRevocationRequestsResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    @Throws(RpcServerException::class, RpcClientException::class)
    fun getCertificateRevocationList(authenticationToken: String): GetCurrentCertificateRevocationListResponseV1 {
        // The method is named getCertificateRevocationList but builds a "current" list request.
        // The response type matches that request rather than the method name.
        val req = GetCurrentCertificateRevocationListRequestV1()
        val response = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if(body != null) {
            try {
                return jsonParser.readValue(body, GetCurrentCertificateRevocationListResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    @Throws(RpcServerException::class, RpcClientException::class)
    fun getUnsignedNetworkMap(authenticationToken: String, subZoneId: Long): GetUnsignedNetworkMapResponseV1 {
        // subZoneId is passed through as given. A value such as 0 or a negative number is not
        // checked here, so any rejection arrives through the reply.
        val req = GetUnsignedNetworkMapRequestV1(subZoneId)
        val response = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if(body != null) {
            try {
                return jsonParser.readValue(body, GetUnsignedNetworkMapResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    @Throws(RpcServerException::class, RpcClientException::class)
    fun getUnsignedNetworkParameters(authenticationToken: String, subZoneId: Long): GetUnsignedNetworkParametersResponseV1 {
        // This follows getUnsignedNetworkMap step for step, and the subZoneId travels in the
        // request the same way.
        val req = GetUnsignedNetworkParametersRequestV1(subZoneId)
        val response = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if(body != null) {
            try {
                return jsonParser.readValue(body, GetUnsignedNetworkParametersResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    @Throws(RpcServerException::class, RpcClientException::class)
    fun getZoneMaterial(authenticationToken: String): GetZoneMaterialResponseV1 {
        // The request carries no sub-zone id, unlike getSubzoneMaterial below, which sends one.
        val req = GetZoneMaterialRequestV1()
        val response = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if(body != null) {
            try {
                return jsonParser.readValue(body, GetZoneMaterialResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    @Throws(RpcServerException::class, RpcClientException::class)
    fun getSubzoneMaterial(authenticationToken: String, subZoneId: Long): GetSubzoneMaterialResponseV1 {
        // The sub-zone id is placed in the request, so the same token can fetch material for
        // different sub-zones by changing only this argument.
        val req = GetSubzoneMaterialRequestV1(subZoneId)
        val response = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if(body != null) {
            try {
                return jsonParser.readValue(body, GetSubzoneMaterialResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    @Throws(RpcServerException::class, RpcClientException::class)
    fun signCertificateSigningRequests(authenticationToken: String, requestIds: List<String>): SignCertificateSigningRequestsResponseV1 {
        // The list of ids goes into the request unchanged. The client does not deduplicate or
        // reject an empty list, so for example passing ["a", "a"] sends both entries.
        val req = SignCertificateSigningRequestsRequestV1(requestIds)
        val response = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if(body != null) {
            try {
                return jsonParser.readValue(body, SignCertificateSigningRequestsResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    @Throws(RpcServerException::class, RpcClientException::class)
    fun signCertificateRevocationList(authenticationToken: String, crlHash: String?): SignCertificateRevocationListResponseV1 {
        // crlHash may be null and is passed to the request as is. Any meaning of a null hash is
        // settled where the request is handled.
        val req = SignCertificateRevocationListRequestV1(crlHash)
        val response = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if(body != null) {
            try {
                return jsonParser.readValue(body, SignCertificateRevocationListResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    @Throws(RpcServerException::class, RpcClientException::class)
    fun signNetworkMap(authenticationToken: String, subZoneId: Long, networkMapHash: String): SignNetworkMapResponseV1 {
        // Both the sub-zone id and the hash go into one request, so a hash taken from
        // getUnsignedNetworkMap for sub-zone 5 must be sent here with 5 as well.
        val req = SignNetworkMapRequestV1(subZoneId, networkMapHash)
        val response = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if(body != null) {
            try {
                return jsonParser.readValue(body, SignNetworkMapResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    @Throws(RpcServerException::class, RpcClientException::class)
    fun signNetworkParameters(authenticationToken: String, subZoneId: Long, networkParametersHash: String): SignNetworkParametersResponseV1 {
        // The request pairs the sub-zone id with a hash in the same way as signNetworkMap. A value
        // from getUnsignedNetworkParameters for a given sub-zone goes here with that same sub-zone
        // id.
        val req = SignNetworkParametersRequestV1(subZoneId, networkParametersHash)
        val response = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if(body != null) {
            try {
                // The decoded reply is returned directly, so a caller sees either a fully parsed
                // SignNetworkParametersResponseV1 or one of the declared exceptions.
                return jsonParser.readValue(body, SignNetworkParametersResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException("IO error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            } catch (e: JsonParseException) {
                throw RpcClientException("JSON parsing error when deserializing JSON", AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR, cause = e)
            }
        } else {
            // This is the last of the methods that share the same missing-body handling. A change
            // to error codes or messages has to be repeated in each of them, since there is no
            // common helper.
            throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }
}
