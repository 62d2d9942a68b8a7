/*
 * Pairs unsigned network parameters with optional user info as one immutable data value.
 */
package com.r3.corda.networkmanage.common.signer.networkparameters

import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData

data class NetParamsData (
        val networkParameters: UnsignedNetworkParametersData,
        val userInfo: UserInfo?
)
