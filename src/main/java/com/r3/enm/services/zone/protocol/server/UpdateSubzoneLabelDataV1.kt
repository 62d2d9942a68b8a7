/*
 * Handles an RPC request that validates a subzone's label data, then saves its label and colour
 * and returns an empty response. Validation runs before storage, so rejected label data never
 * reaches saveSubzoneLabelData. Each kind of failure maps to its own AdminRpcErrors code.
 */
package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.UpdateSubzoneLabelDataRequestV1
import com.r3.enm.admin.api.UpdateSubzoneLabelDataResponseV1
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.nspersistence.impl.PersistentZoneStorage
import com.r3.enm.nspersistence.impl.SubzoneNotFoundException

class UpdateSubzoneLabelDataV1(private val persistentZoneStorage: PersistentZoneStorage) : RpcUserFunction<UpdateSubzoneLabelDataRequestV1> {
    override val requestClazz: Class<UpdateSubzoneLabelDataRequestV1> = UpdateSubzoneLabelDataRequestV1::class.java
    override val name: String = "v1/ZoneService:UpdateSubzoneLabelData"
    override val permission = "Zone/UpdateSubzoneLabel"

    override fun handle(authenticationToken: String, userInfo: UserInfo, request: UpdateSubzoneLabelDataRequestV1): UpdateSubzoneLabelDataResponseV1 {
        val labelData = try {
            // The value returned by validate(), not request.labelData itself, supplies the label
            // and colour saved below.
            request.labelData.validate()
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException from validation becomes a content error whose message
            // includes the rejected label data and the cause's message.
            throw RPCContentException("Label validation failed for ${request.labelData} with following exception message: ${e.message}", AdminRpcErrors.ZONE_SERVICE_LABEL_VALIDATION_FAILED)
        }

        try {
            persistentZoneStorage.saveSubzoneLabelData(request.subZoneId, labelData.label, labelData.labelColor)
        } catch (e: SubzoneNotFoundException) {
            // An unknown subzone id is reported with the not-found code, the same way as in the
            // other subzone update handlers here.
            throw RPCContentException(e.message.toString(), AdminRpcErrors.ZONE_SERVICE_SUBZONE_NOT_FOUND)
        }

        return UpdateSubzoneLabelDataResponseV1()
    }

    /**
     * The subzone id, as text, names the object this request acts on.
     */
    override fun getObj(request: UpdateSubzoneLabelDataRequestV1) = request.subZoneId.toString()
}
