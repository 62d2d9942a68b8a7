/*
 * Gives callers one typed call per remote admin operation on a zone service: identity manager,
 * signer, SMR plugin addresses, subzones, network map configuration, network parameters and label
 * data. Every public method follows the same path. It builds one request object from its arguments
 * and passes it, with the caller's authentication token, to internalSend from AdminClient. It then
 * reads the reply with get(), casts it to RpcResponseMessage and hands it to processResponse. A
 * non-null body is read by the shared Jackson ObjectMapper into that method's response class,
 * while a null body or a failed read ends as RpcClientException carrying an AdminRpcErrors code.
 * The class keeps no state of its own and checks no ids or addresses, so any needed order, such as
 * a subzone existing before it is updated, is not enforced here.
 */
package com.r3.enm.admin.client

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.ObjectMapper
import com.r3.enm.admin.api.CreateSubzoneRequestV1
import com.r3.enm.admin.api.CreateSubzoneResponseV1
import com.r3.enm.admin.api.EmptyResponse
import com.r3.enm.admin.api.GetAllSubzonesRequestV1
import com.r3.enm.admin.api.GetAllSubzonesResponseV1
import com.r3.enm.admin.api.GetAllSupportedVersionsRequestV1
import com.r3.enm.admin.api.GetAllSupportedVersionsResponseV1
import com.r3.enm.admin.api.GetIdentityManagerConfigAndStatusRequestV1
import com.r3.enm.admin.api.GetIdentityManagerConfigAndStatusResponseV1
import com.r3.enm.admin.api.GetIdentityManagerConfigRequestV1
import com.r3.enm.admin.api.GetIdentityManagerConfigResponseV1
import com.r3.enm.admin.api.GetNetworkMapConfigAndStatusRequestV1
import com.r3.enm.admin.api.GetNetworkMapConfigAndStatusResponseV1
import com.r3.enm.admin.api.GetNetworkMapConfigRequestV1
import com.r3.enm.admin.api.GetNetworkMapConfigResponseV1
import com.r3.enm.admin.api.GetServicesAddressesRequestV1
import com.r3.enm.admin.api.GetServicesAddressesResponseV1
import com.r3.enm.admin.api.GetSignerConfigAndStatusRequestV1
import com.r3.enm.admin.api.GetSignerConfigAndStatusResponseV1
import com.r3.enm.admin.api.GetSignerConfigRequestV1
import com.r3.enm.admin.api.GetSignerConfigResponseV1
import com.r3.enm.admin.api.GetSubzoneLabelDataRequestV1
import com.r3.enm.admin.api.GetSubzoneLabelDataResponseV1
import com.r3.enm.admin.api.GetSubzoneNetworkParametersRequestV1
import com.r3.enm.admin.api.GetSubzoneNetworkParametersResponseV1
import com.r3.enm.admin.api.Request
import com.r3.enm.admin.api.UpdateCaSmrAddressRequestV1
import com.r3.enm.admin.api.UpdateIdentityManagerAddressRequestV1
import com.r3.enm.admin.api.UpdateIdentityManagerAddressResponseV1
import com.r3.enm.admin.api.UpdateIdentityManagerConfigRequestV1
import com.r3.enm.admin.api.UpdateIdentityManagerConfigResponseV1
import com.r3.enm.admin.api.UpdateNetworkMapConfigRequestV1
import com.r3.enm.admin.api.UpdateNetworkMapConfigResponseV1
import com.r3.enm.admin.api.UpdateNonCaSmrAddressRequestV1
import com.r3.enm.admin.api.UpdateSignerAddressRequestV1
import com.r3.enm.admin.api.UpdateSignerAddressResponseV1
import com.r3.enm.admin.api.UpdateSignerConfigRequestV1
import com.r3.enm.admin.api.UpdateSignerConfigResponseV1
import com.r3.enm.admin.api.UpdateSubzoneAddressRequestV1
import com.r3.enm.admin.api.UpdateSubzoneAddressResponseV1
import com.r3.enm.admin.api.UpdateSubzoneLabelDataRequestV1
import com.r3.enm.admin.api.UpdateSubzoneLabelDataResponseV1
import com.r3.enm.admin.api.UpdateSubzoneNetworkParametersRequestV1
import com.r3.enm.admin.api.UpdateSubzoneNetworkParametersResponseV1
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.admin.api.handlers.RpcResponseMessage
import com.r3.enm.admin.api.model.LabelData
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.socketsapi.NSNettyLogger

import java.io.IOException
import java.net.InetSocketAddress
import java.net.SocketAddress

/**
 * The constructor parameters are not stored as properties; they go straight to AdminClient
 * together with a new ClientDispatcher built on the same logger, so each client instance has its
 * own dispatcher. The jsonParser used by every method below is therefore the member inherited from
 * AdminClient, not this parameter. When no config is given, a default SocketConfig is used.
 */
class ZoneServiceClientV1(remoteAddress: SocketAddress,
                          jsonParser: ObjectMapper,
                          logger: NSNettyLogger,
                          config: SocketConfig = SocketConfig()) :
        AdminClient(remoteAddress, ClientDispatcher(logger), logger, jsonParser, config) {
    /**
     * Asks the server which API versions it supports, sending no data but the token. Its send,
     * cast, body check and error mapping are repeated unchanged in every later method, so a change
     * to that handling must be made in each of them.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getAllSupportedVersions(authenticationToken: String): GetAllSupportedVersionsResponseV1 {
        // The request is typed as the Request supertype, which keeps the send step identical in
        // every method whatever the concrete request class is.
        val req: Request = GetAllSupportedVersionsRequestV1()
        // The value returned by internalSend is read with get() and cast to RpcResponseMessage. A
        // null or any other type makes this line throw before any body is looked at.
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        // processResponse yields the body from the reply. The code below treats a null result as a
        // missing body, not as an empty response.
        val body = processResponse(response)
        // Only a non-null body is parsed; the else branch turns the null case into its own error
        // code.
        if (body != null) {
            try {
                // Jackson maps the body onto the response class. The rules come from the
                // ObjectMapper held by AdminClient, so configuring that mapper changes parsing for
                // every method in this class.
                return jsonParser.readValue(body, GetAllSupportedVersionsResponseV1::class.java)
            } catch (e: IOException) {
                // A read failure is rethrown as RpcClientException with
                // CLIENT_RESPONSE_PROCESSING_ERROR. The original exception is kept as the cause so
                // its detail reaches the caller.
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                // Same error code as the branch above, with a message that names a parse error.
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            // A null body never reaches the caller as null or as a default object. It always ends
            // the call with CLIENT_RESPONSE_MISSING_BODY, which lets callers tell a silent server
            // apart from a body that would not parse.
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Sends a new identity manager address and returns the server's typed answer. The
     * InetSocketAddress goes into UpdateIdentityManagerAddressRequestV1 exactly as given, and this
     * method adds no check on host or port.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun updateIdentityManagerAddress(authenticationToken: String, identityManagerAddress: InetSocketAddress): UpdateIdentityManagerAddressResponseV1 {
        // The address is the only payload; the token travels separately through internalSend
        // rather than inside the request.
        val req: Request = UpdateIdentityManagerAddressRequestV1(identityManagerAddress)
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if (body != null) {
            try {
                // The reply is read into UpdateIdentityManagerAddressResponseV1. Its fields come
                // from the server, so the client cannot confirm the update by itself.
                return jsonParser.readValue(body, UpdateIdentityManagerAddressResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            // An update with no reply body is reported as an error here, even though the server
            // may already have applied the change.
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Sends identity manager configuration as a single String and returns the typed result. The
     * text is not parsed or validated on this side, so its format is set entirely by the server
     * that reads it.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun updateIdentityManagerConfig(authenticationToken: String, identityManagerConfig: String): UpdateIdentityManagerConfigResponseV1 {
        // The whole configuration travels in one field of the request object.
        val req: Request = UpdateIdentityManagerConfigRequestV1(identityManagerConfig)
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if (body != null) {
            try {
                // The parsed UpdateIdentityManagerConfigResponseV1 is the only result; nothing is
                // cached for later getIdentityManagerConfig calls.
                return jsonParser.readValue(body, UpdateIdentityManagerConfigResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Fetches the identity manager configuration with a request that carries no arguments.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getIdentityManagerConfig(authenticationToken: String): GetIdentityManagerConfigResponseV1 {
        // The request has no fields, so all selection rests on the request type and the token.
        val req: Request = GetIdentityManagerConfigRequestV1()
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if (body != null) {
            try {
                // Each call makes a fresh round trip; two calls in a row can return different
                // configurations if an update runs between them.
                return jsonParser.readValue(body, GetIdentityManagerConfigResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Fetches identity manager configuration together with status in one call, using the
     * ConfigAndStatus request and response pair rather than the configuration-only pair above.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getIdentityManagerConfigAndStatus(authenticationToken: String): GetIdentityManagerConfigAndStatusResponseV1 {
        val req: Request = GetIdentityManagerConfigAndStatusRequestV1()
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if (body != null) {
            try {
                // The body is read into GetIdentityManagerConfigAndStatusResponseV1; a body shaped
                // for the configuration-only response would be read against this class instead.
                return jsonParser.readValue(body, GetIdentityManagerConfigAndStatusResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Sends a new signer address, following the same pattern as updateIdentityManagerAddress but
     * with the signer request and response types.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun updateSignerAddress(authenticationToken: String, signerAddress: InetSocketAddress): UpdateSignerAddressResponseV1 {
        // The signer address is passed through unchanged, with no check of host or port before
        // sending.
        val req: Request = UpdateSignerAddressRequestV1(signerAddress)
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if (body != null) {
            try {
                // Parsing targets UpdateSignerAddressResponseV1, so the signer and identity
                // manager replies cannot be swapped even if they carry the same fields.
                return jsonParser.readValue(body, UpdateSignerAddressResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Sends signer configuration as one String and returns the typed result. As with identity
     * manager configuration, the text is opaque to this client.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun updateSignerConfig(authenticationToken: String, signerConfig: String): UpdateSignerConfigResponseV1 {
        val req: Request = UpdateSignerConfigRequestV1(signerConfig)
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if (body != null) {
            try {
                // A malformed body leads to the processing-error exception below, not to a partly
                // filled response.
                return jsonParser.readValue(body, UpdateSignerConfigResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Fetches the signer configuration with a request that has no fields.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getSignerConfig(authenticationToken: String): GetSignerConfigResponseV1 {
        val req: Request = GetSignerConfigRequestV1()
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if (body != null) {
            try {
                // Read into GetSignerConfigResponseV1; the declared return type guarantees callers
                // never receive null from this path.
                return jsonParser.readValue(body, GetSignerConfigResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Fetches signer configuration and status together in one round trip.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getSignerConfigAndStatus(authenticationToken: String): GetSignerConfigAndStatusResponseV1 {
        val req: Request = GetSignerConfigAndStatusRequestV1()
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if (body != null) {
            try {
                // Same read-or-wrap handling as the other getters; only the target class differs.
                return jsonParser.readValue(body, GetSignerConfigAndStatusResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    fun updateCaSmrAddress(authenticationToken: String, smrAddress: InetSocketAddress?): EmptyResponse {
        // The nullable address becomes the request's only payload.
        val req: Request = UpdateCaSmrAddressRequestV1(smrAddress)
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if (body != null) {
            try {
                // The reply is read into EmptyResponse, so a body must still be sent; a missing
                // body still ends in CLIENT_RESPONSE_MISSING_BODY rather than being accepted as
                // empty.
                return jsonParser.readValue(body, EmptyResponse::class.java)
            } catch (e: IOException) {
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            // Even with an EmptyResponse result type, a null body is treated as an error.
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Sets the non-CA SMR plugin address, mirroring updateCaSmrAddress with its own request type
     * and the same nullable parameter passed through unchanged.
     */
    fun updateNonCaSmrAddress(authenticationToken: String, smrNonCaPluginAddress: InetSocketAddress?): EmptyResponse {
        // Using UpdateNonCaSmrAddressRequestV1 rather than the CA request is the only thing that
        // targets the non-CA address.
        val req: Request = UpdateNonCaSmrAddressRequestV1(smrNonCaPluginAddress)
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if (body != null) {
            try {
                // As with the CA variant, success is reported only through an EmptyResponse read
                // from the body.
                return jsonParser.readValue(body, EmptyResponse::class.java)
            } catch (e: IOException) {
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Creates a subzone from a network map address, optional network map configuration, optional
     * network parameters and label data. When labelData is left out, LabelData.default is used, so
     * a call with only the token and address sends the default label data. Both nullable strings
     * are forwarded as given.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun createSubzone(authenticationToken: String, networkMapAddress: InetSocketAddress, networkMapConfig: String?, networkParameters: String?, labelData: LabelData = LabelData.default): CreateSubzoneResponseV1 {
        // Arguments go into the request in declaration order. Reordering the parameters of
        // CreateSubzoneRequestV1 would silently swap networkMapConfig and networkParameters, since
        // both are String?.
        val req: Request = CreateSubzoneRequestV1(networkMapAddress, networkMapConfig, networkParameters, labelData)
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if (body != null) {
            try {
                // CreateSubzoneResponseV1 is the caller's only source for anything the server
                // assigns to the new subzone, such as the subzone id the later methods take.
                return jsonParser.readValue(body, CreateSubzoneResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Lists all subzones with a request that carries no filter.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getAllSubzones(authenticationToken: String): GetAllSubzonesResponseV1 {
        val req: Request = GetAllSubzonesRequestV1()
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if (body != null) {
            try {
                // The whole listing arrives in one body and is parsed in one step; there is no
                // paging in this client.
                return jsonParser.readValue(body, GetAllSubzonesResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Moves an existing subzone, chosen by subZoneId, to a new network map address. The id is a
     * plain Long; for example updateSubzoneAddress(token, 7, addr) sends id 7 with no check that
     * subzone 7 exists.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun updateSubzoneAddress(authenticationToken: String, subZoneId: Long, networkMapAddress: InetSocketAddress): UpdateSubzoneAddressResponseV1 {
        // The id comes first and the address second, matching the request constructor.
        val req: Request = UpdateSubzoneAddressRequestV1(subZoneId, networkMapAddress)
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if (body != null) {
            try {
                // The server's answer is read into UpdateSubzoneAddressResponseV1; an unknown id
                // can only show up through the server's reply or processResponse.
                return jsonParser.readValue(body, UpdateSubzoneAddressResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Fetches service addresses. subZoneId defaults to null, so getServicesAddresses(token) sends
     * a request with no subzone id, while getServicesAddresses(token, 7) sends 7; how the two
     * differ is decided where the request is handled.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getServicesAddresses(authenticationToken: String, subZoneId: Long? = null): GetServicesAddressesResponseV1 {
        // The nullable id is stored in the request unchanged, with no substitute value.
        val req: Request = GetServicesAddressesRequestV1(subZoneId)
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if (body != null) {
            try {
                // Both the null-id and the given-id calls read into the same
                // GetServicesAddressesResponseV1 class.
                return jsonParser.readValue(body, GetServicesAddressesResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Replaces the network map configuration of one subzone. Unlike createSubzone, both the id and
     * the configuration are non-null here, so this call cannot send an absent configuration.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun updateNetworkMapConfig(authenticationToken: String, subZoneId: Long, networkMapConfig: String): UpdateNetworkMapConfigResponseV1 {
        // The subzone id and the configuration text are the only payload.
        val req: Request = UpdateNetworkMapConfigRequestV1(subZoneId, networkMapConfig)
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if (body != null) {
            try {
                // The reply type is specific to network map configuration updates, so it is
                // separate from the identity manager and signer update responses.
                return jsonParser.readValue(body, UpdateNetworkMapConfigResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Fetches the network map configuration of the subzone given by subZoneId.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getNetworkMapConfig(authenticationToken: String, subZoneId: Long): GetNetworkMapConfigResponseV1 {
        // Unlike the identity manager and signer getters, this request carries an id, because
        // network map settings are per subzone.
        val req: Request = GetNetworkMapConfigRequestV1(subZoneId)
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if (body != null) {
            try {
                // A body for a different subzone would parse the same way; the client does not
                // compare ids in the reply with the one it sent.
                return jsonParser.readValue(body, GetNetworkMapConfigResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Fetches network map configuration and status for one subzone in a single round trip.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getNetworkMapConfigAndStatus(authenticationToken: String, subZoneId: Long): GetNetworkMapConfigAndStatusResponseV1 {
        val req: Request = GetNetworkMapConfigAndStatusRequestV1(subZoneId)
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if (body != null) {
            try {
                // Same read-or-wrap handling as getNetworkMapConfig, targeting the ConfigAndStatus
                // response class.
                return jsonParser.readValue(body, GetNetworkMapConfigAndStatusResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Replaces a subzone's network parameters, given as a String, using the subzone network
     * parameters request. The public name drops the word Subzone used by the request and response
     * classes.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun updateNetworkParameters(authenticationToken: String, subZoneId: Long, networkParameters: String): UpdateSubzoneNetworkParametersResponseV1 {
        // The parameters text is sent as is; any format or signing rules apply where the request
        // is handled, not here.
        val req: Request = UpdateSubzoneNetworkParametersRequestV1(subZoneId, networkParameters)
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if (body != null) {
            try {
                // The result is the typed UpdateSubzoneNetworkParametersResponseV1, or an
                // RpcClientException if the body is missing or cannot be read.
                return jsonParser.readValue(body, UpdateSubzoneNetworkParametersResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Fetches the network parameters of one subzone by id.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getNetworkParameters(authenticationToken: String, subZoneId: Long): GetSubzoneNetworkParametersResponseV1 {
        val req: Request = GetSubzoneNetworkParametersRequestV1(subZoneId)
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if (body != null) {
            try {
                // Read into GetSubzoneNetworkParametersResponseV1; as elsewhere, a null body
                // throws rather than returning an empty value.
                return jsonParser.readValue(body, GetSubzoneNetworkParametersResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Replaces the label data of one subzone. Unlike createSubzone, labelData has no default here,
     * so callers must pass a LabelData, for example LabelData.default to reset to the default.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun updateSubzoneLabelData(authenticationToken: String, subZoneId: Long, labelData: LabelData): UpdateSubzoneLabelDataResponseV1 {
        // The id and the LabelData object go into the request as given; serialising the label data
        // is left to the code that sends the request.
        val req: Request = UpdateSubzoneLabelDataRequestV1(subZoneId, labelData)
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if (body != null) {
            try {
                // The update's typed outcome is read from the body, the same way as every other
                // method here.
                return jsonParser.readValue(body, UpdateSubzoneLabelDataResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }

    /**
     * Fetches the label data of one subzone by id, pairing with updateSubzoneLabelData.
     */
    @Throws(RpcServerException::class, RpcClientException::class)
    fun getSubzoneLabelData(authenticationToken: String, subZoneId: Long): GetSubzoneLabelDataResponseV1 {
        val req: Request = GetSubzoneLabelDataRequestV1(subZoneId)
        val response: RpcResponseMessage = internalSend(req, authenticationToken).get() as RpcResponseMessage
        val body = processResponse(response)
        if (body != null) {
            try {
                // Read into GetSubzoneLabelDataResponseV1; reading and writing label data use
                // separate response classes.
                return jsonParser.readValue(body, GetSubzoneLabelDataResponseV1::class.java)
            } catch (e: IOException) {
                throw RpcClientException(
                        "IO error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            } catch (e: JsonParseException) {
                throw RpcClientException(
                        "JSON parsing error when deserializing JSON",
                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                        cause = e
                )
            }
        } else {
            // This ends the last method; every method in the class finishes on one of these three
            // outcomes: a parsed response, a processing error or a missing-body error.
            throw RpcClientException("Remote server sent no function response body.",
                    AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
        }
    }
}
