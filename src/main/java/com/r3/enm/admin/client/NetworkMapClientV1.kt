package com.r3.enm.admin.client

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.ObjectMapper
import com.r3.enm.admin.api.AdvertiseNetworkParametersUpdateRequestV1
import com.r3.enm.admin.api.AdvertiseNetworkParametersUpdateResponseV1
import com.r3.enm.admin.api.CancelNetworkParametersUpdateRequestV1
import com.r3.enm.admin.api.CancelNetworkParametersUpdateResponseV1
import com.r3.enm.admin.api.ExecuteNetworkParametersUpdateRequestV1
import com.r3.enm.admin.api.ExecuteNetworkParametersUpdateResponseV1
import com.r3.enm.admin.api.GetAllSupportedVersionsRequestV1
import com.r3.enm.admin.api.GetAllSupportedVersionsResponseV1
import com.r3.enm.admin.api.GetNetworkMapRequestV1
import com.r3.enm.admin.api.GetNetworkMapResponseV1
import com.r3.enm.admin.api.GetNetworkParametersRequestV1
import com.r3.enm.admin.api.GetNetworkParametersResponseV1
import com.r3.enm.admin.api.GetNetworkParametersUpdateAcceptanceInfoRequestV1
import com.r3.enm.admin.api.GetNetworkParametersUpdateAcceptanceInfoResponseV1
import com.r3.enm.admin.api.GetNetworkParametersUpdateRequestV1
import com.r3.enm.admin.api.GetNetworkParametersUpdateResponseV1
import com.r3.enm.admin.api.GetNodeInfosRequestV1
import com.r3.enm.admin.api.GetNodeInfosResponseV1
import com.r3.enm.admin.api.UploadNodeInfoFileRequestV1
import com.r3.enm.admin.api.UploadNodeInfoFileResponseV1
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.admin.api.handlers.RpcResponseMessage
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.socketsapi.NSNettyLogger
import java.io.IOException
import java.net.SocketAddress
import java.util.Base64

/**
 *  Client for network map implementation of Compatibility Zone Admin API V1.
 *
 *  @property remoteAddress Remote server address.
 *  @property jsonParser Jackson JSON parser used for RPC serialization.
 *  @property logger Logger for the client side of the messaging.
 *  @property config Socket configuration parameters.
 *
 */
class NetworkMapClientV1(remoteAddress: SocketAddress,
                         jsonParser: ObjectMapper,
                         logger: NSNettyLogger,
                         config: SocketConfig = SocketConfig()): AdminClient(remoteAddress,
                                                    ClientDispatcher(logger),
                                                    logger,
                                                    jsonParser,
                                                    config) {

        /**
         * Call to API V1 - Get All Supported Versions.
         *
         * @param authenticationToken Security token.
         *
         * @throws RpcClientException Thrown if response is missing body or there is a (de)serialization issue.
         * @throws RpcServerException Thrown  if server-side exception arises.
         *
         * @return {@link GetAllSupportedVersionsResponseV1}.
         */
        @Throws(RpcServerException::class, RpcClientException::class)
        fun getAllSupportedVersions(authenticationToken: String) : GetAllSupportedVersionsResponseV1 {
                // API call.
                val responseMessage = internalSend(GetAllSupportedVersionsRequestV1(), authenticationToken).get() as RpcResponseMessage

                // Process response and throw exceptions if required.
                val responseBody = processResponse(responseMessage)

                // If successful call then parse the response body into the response type.
                if (responseBody != null) {
                        // The try is used as an expression, so its value is the deserialized
                        // response and both catch branches end by throwing. Only the parsing step
                        // is wrapped here; failures raised by processResponse above reach the
                        // caller unchanged.
                        return try {
                                // The response class is passed explicitly because the generic type
                                // would otherwise be erased at runtime, and Jackson needs it to
                                // bind the fields.
                                jsonParser.readValue(responseBody, GetAllSupportedVersionsResponseV1::class.java)
                        } catch (ioException: IOException) {
                                // The I/O failure is rethrown as RpcClientException so callers
                                // only deal with the two exception types declared on this method.
                                // The Jackson exception is kept as the cause for diagnosis.
                                throw RpcClientException("IO error when deserializing JSON",
                                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                                        cause = ioException)
                        } catch (jsonException: JsonParseException) {
                                throw RpcClientException("JSON parsing error when deserializing JSON",
                                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                                        cause = jsonException)
                        }
                } else {
                        // Received successful response but with no body.
                        throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
                }
        }

        /**
         * Call to API V1 - Upload Node Info.
         *
         * @param authenticationToken Security token.
         * @param nodeInfoFile Node info file to upload.
         *
         * @throws RpcClientException Thrown if response is missing body or there is an (de)serialization issue.
         * @throws RpcServerException Thrown  if server-side exception arises.
         *
         * @return {@link UploadNodeInfoFileResponseV1}.
         */
        @Throws(RpcServerException::class, RpcClientException::class)
        fun uploadNodeInfo(authenticationToken: String, nodeInfoFile: ByteArray) : UploadNodeInfoFileResponseV1 {
                //Create a base64 string from the byte stream to send over wire as text.
                val base64InputStream = Base64.getEncoder().encodeToString(nodeInfoFile)

                // API call.
                val responseMessage = internalSend(UploadNodeInfoFileRequestV1(base64InputStream), authenticationToken).get() as RpcResponseMessage

                // Process response and throw exceptions if required.
                val responseBody = processResponse(responseMessage)

                // If successful call then parse the response body into the response type.
                if (responseBody != null) {
                        // The request carried the file as padded standard Base64 text, so 10 bytes
                        // were sent as 16 characters and an empty array as an empty string. Only
                        // the reply is parsed here, with the same rules as the other calls.
                        return try {
                                // The reply is bound to UploadNodeInfoFileResponseV1 whatever was
                                // uploaded, so a body of another shape fails here rather than in
                                // the caller.
                                jsonParser.readValue(responseBody, UploadNodeInfoFileResponseV1::class.java)
                        } catch (ioException: IOException) {
                                // CLIENT_RESPONSE_PROCESSING_ERROR marks a reply that arrived but
                                // could not be read. It is kept apart from
                                // CLIENT_RESPONSE_MISSING_BODY, which is raised when there is no
                                // body at all.
                                throw RpcClientException("IO error when deserializing JSON",
                                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                                        cause = ioException)
                        } catch (jsonException: JsonParseException) {
                                throw RpcClientException("JSON parsing error when deserializing JSON",
                                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                                        cause = jsonException)
                        }
                } else {
                        // Received successful response but with no body.
                        throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
                }
        }

        /**
         * Call to API V1 - Get Network Map.
         *
         * @param authenticationToken Security token.
         *
         * @throws RpcClientException Thrown if response is missing body or there is a (de)serialization issue.
         * @throws RpcServerException Thrown  if server-side exception arises.
         *
         * @return {@link GetNetworkMapResponseV1}.
         */
        @Throws(RpcServerException::class, RpcClientException::class)
        fun getNetworkMap(authenticationToken: String) : GetNetworkMapResponseV1 {
                // API call.
                val responseMessage = internalSend(GetNetworkMapRequestV1(), authenticationToken).get() as RpcResponseMessage

                // Process response and throw exceptions if required.
                val responseBody = processResponse(responseMessage)

                // If successful call then parse the response body into the response type.
                if (responseBody != null) {
                        // The body is parsed only after processResponse has accepted the message.
                        // A server-side failure therefore never reaches the JSON parser.
                        return try {
                                jsonParser.readValue(responseBody, GetNetworkMapResponseV1::class.java)
                        } catch (ioException: IOException) {
                                // The original exception is kept as the cause, so the underlying
                                // parser message stays available.
                                throw RpcClientException("IO error when deserializing JSON",
                                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                                        cause = ioException)
                        } catch (jsonException: JsonParseException) {
                                throw RpcClientException("JSON parsing error when deserializing JSON",
                                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                                        cause = jsonException)
                        }
                } else {
                        // Received successful response but with no body.
                        throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
                }
        }

        /**
         * Call to API V1 - Get Node Infos.
         *
         * @param authenticationToken Security token.
         *
         * @throws RpcClientException Thrown if response is missing body or there is a (de)serialization issue.
         * @throws RpcServerException Thrown  if server-side exception arises.
         *
         * @return {@link GetNodeInfosResponseV1}.
         */
        @Throws(RpcServerException::class, RpcClientException::class)
        fun getNodeInfos(authenticationToken: String) : GetNodeInfosResponseV1 {
                // API call.
                val responseMessage = internalSend(GetNodeInfosRequestV1(), authenticationToken).get() as RpcResponseMessage

                // Process response and throw exceptions if required.
                val responseBody = processResponse(responseMessage)

                // If successful call then parse the response body into the response type.
                if (responseBody != null) {
                        // The result type must match the request sent above. Reusing this block
                        // with a different class would parse the body into the wrong shape.
                        return try {
                                jsonParser.readValue(responseBody, GetNodeInfosResponseV1::class.java)
                        } catch (ioException: IOException) {
                                // The wrapped error keeps the default empty parameters list, so
                                // the code alone identifies the failure.
                                throw RpcClientException("IO error when deserializing JSON",
                                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                                        cause = ioException)
                        } catch (jsonException: JsonParseException) {
                                throw RpcClientException("JSON parsing error when deserializing JSON",
                                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                                        cause = jsonException)
                        }
                } else {
                        // Received successful response but with no body.
                        throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
                }
        }

        /**
         * Call to API V1 - Get Network Parameters.
         *
         * @param authenticationToken Security token.
         *
         * @throws RpcClientException Thrown if response is missing body or there is a (de)serialization issue.
         * @throws RpcServerException Thrown  if server-side exception arises.
         *
         * @return {@link GetNetworkParametersResponseV1}.
         */
        @Throws(RpcServerException::class, RpcClientException::class)
        fun getNetworkParameters(authenticationToken: String) : GetNetworkParametersResponseV1 {
                // API call.
                val responseMessage = internalSend(GetNetworkParametersRequestV1(), authenticationToken).get() as RpcResponseMessage

                // Process response and throw exceptions if required.
                val responseBody = processResponse(responseMessage)

                // If successful call then parse the response body into the response type.
                if (responseBody != null) {
                        // The request is sent only with the token, so the reply alone decides what
                        // is returned. No client-side defaults are filled in.
                        return try {
                                jsonParser.readValue(responseBody, GetNetworkParametersResponseV1::class.java)
                        } catch (ioException: IOException) {
                                // I/O and mapping failures during reading are reported with the
                                // same client error code as a parse failure.
                                throw RpcClientException("IO error when deserializing JSON",
                                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                                        cause = ioException)
                        } catch (jsonException: JsonParseException) {
                                throw RpcClientException("JSON parsing error when deserializing JSON",
                                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                                        cause = jsonException)
                        }
                } else {
                        // Received successful response but with no body.
                        throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
                }
        }

        /**
         * Call to API V1 - Get Network Parameters Update.
         *
         * @param authenticationToken Security token.
         *
         * @throws RpcClientException Thrown if response is missing body or there is a (de)serialization issue.
         * @throws RpcServerException Thrown  if server-side exception arises.
         *
         * @return {@link GetNetworkParametersUpdateResponseV1}.
         */
        @Throws(RpcServerException::class, RpcClientException::class)
        fun getNetworkParametersUpdate(authenticationToken: String) : GetNetworkParametersUpdateResponseV1 {
                // API call.
                val responseMessage = internalSend(GetNetworkParametersUpdateRequestV1(), authenticationToken).get() as RpcResponseMessage

                // Process response and throw exceptions if required.
                val responseBody = processResponse(responseMessage)

                // If successful call then parse the response body into the response type.
                if (responseBody != null) {
                        // Deserialization is the last step. Any exception escaping it is already
                        // wrapped, so callers never see raw Jackson exceptions from this path.
                        return try {
                                jsonParser.readValue(responseBody, GetNetworkParametersUpdateResponseV1::class.java)
                        } catch (ioException: IOException) {
                                // The message text is shared across all calls, so only the stack
                                // trace tells which call failed.
                                throw RpcClientException("IO error when deserializing JSON",
                                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                                        cause = ioException)
                        } catch (jsonException: JsonParseException) {
                                throw RpcClientException("JSON parsing error when deserializing JSON",
                                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                                        cause = jsonException)
                        }
                } else {
                        // Received successful response but with no body.
                        throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
                }
        }

        /**
         * Call to API V1 - Advertise Network Parameters Update.
         *
         * @param authenticationToken Security token.
         *
         * @throws RpcClientException Thrown if response is missing body or there is a (de)serialization issue.
         * @throws RpcServerException Thrown  if server-side exception arises.
         *
         * @return {@link AdvertiseNetworkParametersUpdateResponseV1}.
         */
        @Throws(RpcServerException::class, RpcClientException::class)
        fun advertiseNetworkParametersUpdate(authenticationToken: String) : AdvertiseNetworkParametersUpdateResponseV1 {
                // API call.
                val responseMessage = internalSend(AdvertiseNetworkParametersUpdateRequestV1(), authenticationToken).get() as RpcResponseMessage

                // Process response and throw exceptions if required.
                val responseBody = processResponse(responseMessage)

                // If successful call then parse the response body into the response type.
                if (responseBody != null) {
                        // The request carries no arguments beyond the token, so the reply is the
                        // only thing that changes between calls.
                        return try {
                                jsonParser.readValue(responseBody, AdvertiseNetworkParametersUpdateResponseV1::class.java)
                        } catch (ioException: IOException) {
                                // The error is reported as a client-side processing error even
                                // though the bytes came from the server.
                                throw RpcClientException("IO error when deserializing JSON",
                                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                                        cause = ioException)
                        } catch (jsonException: JsonParseException) {
                                throw RpcClientException("JSON parsing error when deserializing JSON",
                                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                                        cause = jsonException)
                        }
                } else {
                        // Received successful response but with no body.
                        throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
                }
        }

        /**
         * Call to API V1 - Execute Network Parameters Update.
         *
         * @param authenticationToken Security token.
         *
         * @throws RpcClientException Thrown if response is missing body or there is a (de)serialization issue.
         * @throws RpcServerException Thrown  if server-side exception arises.
         *
         * @return {@link ExecuteNetworkParametersUpdateResponseV1}.
         */
        @Throws(RpcServerException::class, RpcClientException::class)
        fun executeNetworkParametersUpdate(authenticationToken: String) : ExecuteNetworkParametersUpdateResponseV1 {
                // API call.
                val responseMessage = internalSend(ExecuteNetworkParametersUpdateRequestV1(), authenticationToken).get() as RpcResponseMessage

                // Process response and throw exceptions if required.
                val responseBody = processResponse(responseMessage)

                // If successful call then parse the response body into the response type.
                if (responseBody != null) {
                        // This call follows the same parse-or-wrap rule as the other update
                        // operations. A reply that cannot be bound never yields a partial object.
                        return try {
                                jsonParser.readValue(responseBody, ExecuteNetworkParametersUpdateResponseV1::class.java)
                        } catch (ioException: IOException) {
                                // Wrapping keeps this method within its declared
                                // RpcServerException and RpcClientException contract.
                                throw RpcClientException("IO error when deserializing JSON",
                                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                                        cause = ioException)
                        } catch (jsonException: JsonParseException) {
                                throw RpcClientException("JSON parsing error when deserializing JSON",
                                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                                        cause = jsonException)
                        }
                } else {
                        // Received successful response but with no body.
                        throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
                }
        }

        /**
         * Call to API V1 - Cancel Network Parameters Update.
         *
         * @param authenticationToken Security token.
         *
         * @throws RpcClientException Thrown if response is missing body or there is a (de)serialization issue.
         * @throws RpcServerException Thrown  if server-side exception arises.
         *
         * @return {@link CancelNetworkParametersUpdateResponseV1}.
         */
        @Throws(RpcServerException::class, RpcClientException::class)
        fun cancelNetworkParametersUpdate(authenticationToken: String) : CancelNetworkParametersUpdateResponseV1 {
                // API call.
                val responseMessage = internalSend(CancelNetworkParametersUpdateRequestV1(), authenticationToken).get() as RpcResponseMessage

                // Process response and throw exceptions if required.
                val responseBody = processResponse(responseMessage)

                // If successful call then parse the response body into the response type.
                if (responseBody != null) {
                        // A successful cancel still requires a body. An empty reply is treated as
                        // a client error in the branch below, not as success.
                        return try {
                                jsonParser.readValue(responseBody, CancelNetworkParametersUpdateResponseV1::class.java)
                        } catch (ioException: IOException) {
                                // The cause is attached by name, because the positional slot after
                                // the code is the parameters list.
                                throw RpcClientException("IO error when deserializing JSON",
                                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                                        cause = ioException)
                        } catch (jsonException: JsonParseException) {
                                throw RpcClientException("JSON parsing error when deserializing JSON",
                                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                                        cause = jsonException)
                        }
                } else {
                        // Received successful response but with no body.
                        throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
                }
        }

        /**
         * Call to API V1 - Get Network Parameters Update Acceptance Info.
         *
         * @param authenticationToken Security token.
         * @param accepted Flag indicating whether to filter accepted or non-accepted requests.
         * @param parametersUpdateHash Hash of the parameters update.
         * @param pageSize Page records size.
         * @param pageNumber Page number.
         *
         * @throws RpcClientException Thrown if response is missing body or there is a (de)serialization issue.
         * @throws RpcServerException Thrown  if server-side exception arises.
         *
         * @return {@link GetNetworkParametersUpdateAcceptanceInfoResponseV1}.
         */
        @Throws(RpcServerException::class, RpcClientException::class)
        fun getNetworkParametersUpdateAcceptanceInfo(authenticationToken: String,
                                                     accepted : Boolean,
                                                     parametersUpdateHash : String,
                                                     pageSize : Int,
                                                     pageNumber : Int) : GetNetworkParametersUpdateAcceptanceInfoResponseV1 {
                // API call.
                val responseMessage = internalSend(GetNetworkParametersUpdateAcceptanceInfoRequestV1(accepted,
                        parametersUpdateHash,
                        pageSize,
                        pageNumber),
                        authenticationToken).get() as RpcResponseMessage

                // Process response and throw exceptions if required.
                val responseBody = processResponse(responseMessage)

                // If successful call then parse the response body into the response type.
                if (responseBody != null) {
                        // The accepted flag, the hash, the page size and the page number are
                        // passed to the request as given, with no range check on the client.
                        // Paging limits are therefore enforced only by whatever answers the
                        // request.
                        return try {
                                // Each page is a separate call. This method returns only the page
                                // that was asked for and does not fetch further pages.
                                jsonParser.readValue(responseBody, GetNetworkParametersUpdateAcceptanceInfoResponseV1::class.java)
                        } catch (ioException: IOException) {
                                // A reply that cannot be read fails the whole page. No partial
                                // list is returned.
                                throw RpcClientException("IO error when deserializing JSON",
                                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                                        cause = ioException)
                        } catch (jsonException: JsonParseException) {
                                throw RpcClientException("JSON parsing error when deserializing JSON",
                                        AdminRpcErrors.CLIENT_RESPONSE_PROCESSING_ERROR,
                                        cause = jsonException)
                        }
                } else {
                        // Received successful response but with no body.
                        throw RpcClientException("Remote server sent no function response body.", AdminRpcErrors.CLIENT_RESPONSE_MISSING_BODY)
                }
        }
}
