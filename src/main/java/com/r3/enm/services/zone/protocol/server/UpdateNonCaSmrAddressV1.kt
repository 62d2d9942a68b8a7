package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.EmptyResponse
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.UpdateNonCaSmrAddressRequestV1
import com.r3.enm.nspersistence.impl.PersistentZoneStorage

/**
 * Handler for a [UpdateNonCaSmrAddressRequestV1] RPC call: the address of the non-CA signing-plugin
 * service, a part of the Signer, so it takes the Signer address permission.
 */
class UpdateNonCaSmrAddressV1(private val persistentZoneStorage: PersistentZoneStorage) : RpcUserFunction<UpdateNonCaSmrAddressRequestV1> {
    override val requestClazz = UpdateNonCaSmrAddressRequestV1::class.java
    override val name = UpdateNonCaSmrAddressRequestV1.FUNCTION_NAME
    override val permission = "Zone/UpdateSignerAddress"

    override fun getObj(request: UpdateNonCaSmrAddressRequestV1) = "global"

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: UpdateNonCaSmrAddressRequestV1): EmptyResponse {
        persistentZoneStorage.saveNonCaSmrAddress(request.smrNonCaPluginAddress)
        return EmptyResponse
    }
}
