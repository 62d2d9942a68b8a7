/*
 * Serves the RPC that lists every subzone held in persistent storage. Each stored record becomes
 * an API Subzone holding its id, its network map admin address and its label data. The token, the
 * user and the request content all go unused.
 */
package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetAllSubzonesRequestV1
import com.r3.enm.admin.api.GetAllSubzonesResponseV1
import com.r3.enm.admin.api.RpcServerFunction
import com.r3.enm.admin.api.model.LabelData
import com.r3.enm.admin.api.model.Subzone
import com.r3.enm.nspersistence.impl.PersistentZoneStorage
import java.net.InetSocketAddress

class GetAllSubzonesV1(
        private val persistentZoneStorage: PersistentZoneStorage
) : RpcServerFunction<GetAllSubzonesRequestV1> {
    override val requestClazz = GetAllSubzonesRequestV1::class.java
    override val name = "v1/ZoneService:GetAllSubzones"
    override fun handle(authenticationToken: String?, userInfo: UserInfo?, request: GetAllSubzonesRequestV1): GetAllSubzonesResponseV1 {
        return GetAllSubzonesResponseV1(
                persistentZoneStorage.getAllSubzones().map {
                    Subzone(
                            it.id,
                            InetSocketAddress(it.networkMapHost, it.networkMapAdminPort),
                            LabelData(it.label, it.labelColor)
                    )
                }
        )
    }
}
