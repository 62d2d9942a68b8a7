/*
 * Names each managed service and derives its file names from the service name, so SIGNER gives
 * signer.conf and signer.jar.
 */
package com.r3.enm.servicesapi.zone

import net.corda.core.serialization.CordaSerializable

@CordaSerializable
enum class ManagedServiceType(val serviceName: String) {
    IDENTITY_MANAGER("identitymanager"),
    NETWORK_MAP("networkmap"),
    SIGNER("signer");

    fun configurationFileName(): String {
        return "$serviceName.conf"
    }

    fun defaultJarName(): String {
        return "$serviceName.jar"
    }
}
