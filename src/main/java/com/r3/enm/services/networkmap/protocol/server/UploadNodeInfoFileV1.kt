/*
 * Accepts a Base64-encoded node info file over RPC, decodes it, names it after the SHA-256 hash of
 * the decoded bytes and writes it into the configured directory. The decode, hash and write steps
 * each map their failure to an RPCContentException with its own admin error code. The response
 * carries only the stored file name. getObj ignores the request and always returns the objId given
 * at construction.
 */
package com.r3.enm.services.networkmap.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.UploadNodeInfoFileRequestV1
import com.r3.enm.admin.api.UploadNodeInfoFileResponseV1
import com.r3.enm.admin.api.errors.AdminRpcErrors

import java.io.File
import java.io.IOException
import java.util.Base64

import net.corda.core.crypto.SecureHash

/**
 * RPC-User function the user can use to upload the nodeInfo file.
 */
class UploadNodeInfoFileV1(private val fileDirectory: File, private val objId: String) :
    RpcUserFunction<UploadNodeInfoFileRequestV1> {

    override val requestClazz = UploadNodeInfoFileRequestV1::class.java

    // Function's name on RPC level
    override val name = "v1/NetworkMap:UploadNodeInfoFile"

    /**
     * This function requires the "NetworkMap/UploadNodeInfo" permission on the Admin API.
     */
    override val permission = "NetworkMap/UploadNodeInfo"

    override fun getObj(request: UploadNodeInfoFileRequestV1): String {
        return objId
    }

    override fun handle(
        authenticationToken: String,
        userInfo: UserInfo,
        request: UploadNodeInfoFileRequestV1
    ): UploadNodeInfoFileResponseV1 {
        val decodedNodeInfoFile = try {
            // Uses the basic Base64 alphabet. Malformed input throws IllegalArgumentException,
            // which is rethrown here as a decoding failure so the caller gets a specific error
            // code.
            Base64.getDecoder().decode(request.encodedNodeInfoFile)
        } catch (e: IllegalArgumentException) {
            throw RPCContentException("Node info decoding failed", AdminRpcErrors.NETWORK_MAP_NODE_INFO_DECODING_FAILED)
        }
        val nodeInfoHex = try {
            // The hash covers the decoded bytes, not the Base64 text, so the same file sent with
            // different Base64 formatting gets the same name.
            SecureHash.sha256(decodedNodeInfoFile).toString()
        } catch (e: IllegalArgumentException) {
            throw RPCContentException("Node info hash parsing failed: ${e.message}", AdminRpcErrors.NETWORK_MAP_HASH_PARSING_FAILED)
        }

        // Gives content-addressed names: uploading the same bytes twice targets the same file, and
        // writeBytes overwrites it.
        val nodeInfoFileName = "$NODE_INFO_FILE_PREFIX$nodeInfoHex"

        val file = File(fileDirectory, nodeInfoFileName)
        // Makes sure the resolved path stays inside fileDirectory. A failed check throws
        // IllegalArgumentException from require, not an RPCContentException, so it bypasses the
        // admin error codes used above.
        require(file.absolutePath.startsWith(fileDirectory.absolutePath)) {
            "${file.name} must be under ${fileDirectory.absoluteFile} directory"
        }

        try {
            file.writeBytes(decodedNodeInfoFile)
        } catch (e: IOException) {
            throw RPCContentException("Node info file write failed", AdminRpcErrors.NETWORK_MAP_NODE_INFO_WRITE_FAILED)
        }

        // Returns the bare name, for example "node-info-" followed by the hash, not the absolute
        // path.
        return UploadNodeInfoFileResponseV1(file.name)
    }

    companion object {
        private const val NODE_INFO_FILE_PREFIX = "node-info-"
    }
}
