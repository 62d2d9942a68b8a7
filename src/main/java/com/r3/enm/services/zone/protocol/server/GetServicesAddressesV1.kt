/*
 * Gathers the zone's service addresses into one response. The auth service address is fixed at
 * construction; the Identity Manager, Network Map, signer, CA-SMR and non-CA-SMR addresses are
 * read from zone storage on each call. Only the Network Map address depends on the request's
 * subzone. Any SubzoneNotFoundException raised while reading is rethrown as an RPC content error
 * with the subzone-not-found code.
 */
package com.r3.enm.services.zone.protocol.server

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetServicesAddressesRequestV1
import com.r3.enm.admin.api.GetServicesAddressesResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.nspersistence.impl.PersistentZoneStorage
import com.r3.enm.nspersistence.impl.SubzoneNotFoundException

import java.net.InetSocketAddress

/**
 * Gets the address to the auth service, Identity Manager, Network Map, CA-SMR, NonCA-SMR and cert signing service.
 */
class GetServicesAddressesV1(
        private val authServiceAddress: InetSocketAddress?,
        private val persistentZoneStorage: PersistentZoneStorage)
    : RpcUserFunction<GetServicesAddressesRequestV1> {

    override val requestClazz = GetServicesAddressesRequestV1::class.java

    override val name = "v1/ZoneService:GetServicesAddresses"

    override val permission = "Zone/GetServicesAddresses"

    /**
     * With a subzone id, the key is that id as a string; when the id is null, it falls back to
     * "global".
     */
    override fun getObj(request: GetServicesAddressesRequestV1) = request.subZoneId?.toString() ?: "global"

    override fun handle(authenticationToken: String,
                        userInfo: UserInfo,
                        request: GetServicesAddressesRequestV1): GetServicesAddressesResponseV1 {

        val subZoneId = request.subZoneId
        try {
            val identityManagerAddress = persistentZoneStorage.identityManagerAddress
            // The Network Map lookup happens only when a subzone id is given; without one, this
            // address is null and the subzone lookup is skipped.
            val networkMapAddress = subZoneId?.let { persistentZoneStorage.getSubzoneNetworkMapAddress(subZoneId) }
            val caSmrAddress = persistentZoneStorage.caSmrAddress
            val nonCaSmrAddress = persistentZoneStorage.nonCaSmrAddress
            val signerAddress = persistentZoneStorage.signerAddress

            // The arguments are positional. The signer address comes before the two SMR addresses
            // here, which differs from the order in which they were read.
            return GetServicesAddressesResponseV1(authServiceAddress,
                    identityManagerAddress,
                    networkMapAddress,
                    signerAddress,
                    caSmrAddress,
                    nonCaSmrAddress)
        } catch (e: SubzoneNotFoundException) {
            throw RPCContentException(e.message.toString(), AdminRpcErrors.ZONE_SERVICE_SUBZONE_NOT_FOUND)
        }
    }
}
