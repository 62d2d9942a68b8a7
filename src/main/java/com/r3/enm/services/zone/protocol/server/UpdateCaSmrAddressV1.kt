package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.EmptyResponse
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.UpdateCaSmrAddressRequestV1
import com.r3.enm.nspersistence.impl.PersistentZoneStorage

/**
 * Handler for a [UpdateCaSmrAddressRequestV1] RPC call: the address of the CA signing-plugin
 * service, a part of the Signer, so it takes the Signer address permission.
 */
class UpdateCaSmrAddressV1(private val persistentZoneStorage: PersistentZoneStorage) : RpcUserFunction<UpdateCaSmrAddressRequestV1> {
    override val requestClazz = UpdateCaSmrAddressRequestV1::class.java
    override val name = UpdateCaSmrAddressRequestV1.FUNCTION_NAME
    override val permission = "Zone/UpdateSignerAddress"

    override fun getObj(request: UpdateCaSmrAddressRequestV1) = "global"

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: UpdateCaSmrAddressRequestV1): EmptyResponse {
        persistentZoneStorage.saveCaSmrAddress(request.smrCaPluginAddress)
        return EmptyResponse
    }
}
