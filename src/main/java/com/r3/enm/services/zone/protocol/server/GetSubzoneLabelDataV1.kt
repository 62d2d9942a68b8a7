/*
 * Looks up the label text and colour of one subzone and returns them to the RPC caller. The
 * request's subzone id serves as the object name from getObj and as the storage key. A storage
 * miss becomes an RPC content error.
 */
package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetSubzoneLabelDataRequestV1
import com.r3.enm.admin.api.GetSubzoneLabelDataResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.admin.api.model.LabelData
import com.r3.enm.nspersistence.impl.PersistentZoneStorage
import com.r3.enm.nspersistence.impl.SubzoneNotFoundException

/**
 * Handler for a [GetSubzoneLabelDataRequestV1] RPC call.
 */
class GetSubzoneLabelDataV1(private val persistentZoneStorage: PersistentZoneStorage) : RpcUserFunction<GetSubzoneLabelDataRequestV1> {
    override val requestClazz = GetSubzoneLabelDataRequestV1::class.java
    override val name = "v1/ZoneService:GetSubzoneLabelData"
    override val permission = "Zone/GetSubzoneLabel"
    override fun getObj(request: GetSubzoneLabelDataRequestV1): String = request.subZoneId.toString()

    override fun handle(
        authenticationToken: String,
        userInfo: UserInfo,
        request: GetSubzoneLabelDataRequestV1
    ): GetSubzoneLabelDataResponseV1 {

        // The storage result is destructured into two parts, so it must provide component1 and
        // component2, in text-then-colour order.
        val (labelText, labelColor) = try {
            persistentZoneStorage.getSubzoneLabelData(request.subZoneId)
        } catch (e: SubzoneNotFoundException) {
            // Maps the storage miss to the subzone-not-found RPC error; a null exception message
            // becomes the text "null".
            throw RPCContentException(e.message.toString(), AdminRpcErrors.ZONE_SERVICE_SUBZONE_NOT_FOUND)
        }

        return GetSubzoneLabelDataResponseV1(
                LabelData(labelText, labelColor)
        )
    }
}
