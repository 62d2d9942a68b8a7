/*
 * Admin RPC function that lists every signing process held in the signer process storage, under
 * the name and permission set below. Each stored process is reduced to its scheduled value, name
 * and type as a SigningProcessJson, kept in the order the storage returns them. No field of the
 * request is read.
 */
package com.r3.enm.services.signer.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.corda.networkmanage.signer.process.SignerProcessStorage
import com.r3.enm.admin.api.GetAllSigningProcessesReponseV1
import com.r3.enm.admin.api.GetAllSigningProcessesRequestV1
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.model.SigningProcessJson

class GetAllSigningProcessesV1(private val signerProcessStorage: SignerProcessStorage) : RpcUserFunction<GetAllSigningProcessesRequestV1> {
    /**
     * Every request maps to the same object string, so access does not depend on what the request
     * contains.
     */
    override fun getObj(request: GetAllSigningProcessesRequestV1) = "global"

    override val requestClazz: Class<GetAllSigningProcessesRequestV1> = GetAllSigningProcessesRequestV1::class.java

    override val name: String = "v1/Signer:GetAllSigningProcesses"

    override val permission: String = "Signer/GetAllSigners"

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: GetAllSigningProcessesRequestV1): GetAllSigningProcessesReponseV1 {
        val signingProcesses = signerProcessStorage
                .getAllSigners()
                .map { SigningProcessJson(it.scheduled, it.name, it.type) }
        // An empty storage gives an empty list, not an error.
        return GetAllSigningProcessesReponseV1(signingProcesses)
    }
}
