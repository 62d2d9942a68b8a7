/*
 * Stores the identity manager address given in the request and replies with an empty response. The
 * object reported by getObj is the constant "global", not a subzone id.
 */
package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.UpdateIdentityManagerAddressRequestV1
import com.r3.enm.admin.api.UpdateIdentityManagerAddressResponseV1
import com.r3.enm.nspersistence.impl.PersistentZoneStorage

/**
 * Handler for a [UpdateIdentityManagerAddressRequestV1] RPC call.
 */
class UpdateIdentityManagerAddressV1(private val persistentZoneStorage: PersistentZoneStorage) : RpcUserFunction<UpdateIdentityManagerAddressRequestV1> {
    override val requestClazz = UpdateIdentityManagerAddressRequestV1::class.java
    override val name = "v1/ZoneService:UpdateIdentityManagerAddress"
    override val permission = "Zone/UpdateImAddress"
    override fun getObj(request: UpdateIdentityManagerAddressRequestV1) = "global"

    override fun handle(
            authenticationToken: String,
            userInfo: UserInfo,
            request: UpdateIdentityManagerAddressRequestV1
    ): UpdateIdentityManagerAddressResponseV1 {
        // Nothing is read back and the response carries no data, so the caller learns of success
        // only because this call returns without an exception.
        persistentZoneStorage.saveIdentityManagerAddress(request.identityManagerAddress)
        return UpdateIdentityManagerAddressResponseV1()
    }
}
