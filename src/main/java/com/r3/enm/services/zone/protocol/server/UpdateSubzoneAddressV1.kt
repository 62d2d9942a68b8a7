/*
 * Handles an RPC request that stores a new network map address for a subzone and returns an empty
 * response. The storage call is the only step. A missing subzone is turned into an RPC content
 * error.
 */
package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.UpdateSubzoneAddressRequestV1
import com.r3.enm.admin.api.UpdateSubzoneAddressResponseV1
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.nspersistence.impl.PersistentZoneStorage
import com.r3.enm.nspersistence.impl.SubzoneNotFoundException

class UpdateSubzoneAddressV1(private val persistentZoneStorage: PersistentZoneStorage) : RpcUserFunction<UpdateSubzoneAddressRequestV1> {
    override val requestClazz: Class<UpdateSubzoneAddressRequestV1> = UpdateSubzoneAddressRequestV1::class.java

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: UpdateSubzoneAddressRequestV1): UpdateSubzoneAddressResponseV1 {
        try {
            persistentZoneStorage.saveSubzoneNetworkMapAddress(
                request.subZoneId,
                networkMapAddress = request.networkMapAddress
            )
        } catch (e: SubzoneNotFoundException) {
            // An unknown subzone id is rethrown as a content error with the
            // ZONE_SERVICE_SUBZONE_NOT_FOUND code. A null exception message becomes the text
            // "null" through toString().
            throw RPCContentException(e.message.toString(), AdminRpcErrors.ZONE_SERVICE_SUBZONE_NOT_FOUND)
        }

        return UpdateSubzoneAddressResponseV1()
    }

    /**
     * The subzone id, as text, names the object this request acts on.
     */
    override fun getObj(request: UpdateSubzoneAddressRequestV1) = request.subZoneId.toString()

    /**
     * The RPC name and the permission string are fixed per handler.
     */
    override val name = "v1/ZoneService:UpdateSubzoneAddress"
    override val permission = "Zone/UpdateNmAddress"
}
