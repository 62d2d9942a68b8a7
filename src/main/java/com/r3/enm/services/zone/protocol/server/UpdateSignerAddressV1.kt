/*
 * Handles the v1 request that stores a new signer address. The address is passed straight from the
 * request to persistent zone storage, and an empty response is returned.
 */
package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.UpdateSignerAddressRequestV1
import com.r3.enm.admin.api.UpdateSignerAddressResponseV1
import com.r3.enm.nspersistence.impl.PersistentZoneStorage

class UpdateSignerAddressV1(private val persistentZoneStorage: PersistentZoneStorage) : RpcUserFunction<UpdateSignerAddressRequestV1> {
    override val requestClazz: Class<UpdateSignerAddressRequestV1> = UpdateSignerAddressRequestV1::class.java
    override val name: String = "v1/ZoneService:UpdateSignerAddress"
    override val permission: String = "Zone/UpdateSignerAddress"

    /**
     * The object is the fixed value global and does not depend on the request.
     */
    override fun getObj(request: UpdateSignerAddressRequestV1): String {
        return "global"
    }

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: UpdateSignerAddressRequestV1): UpdateSignerAddressResponseV1 {
        val signerAddress = request.signerAddress
        // No parsing or checks happen here, and nothing from the save is returned to the caller.
        persistentZoneStorage.saveSignerAddress(signerAddress)
        return UpdateSignerAddressResponseV1()
    }
}
