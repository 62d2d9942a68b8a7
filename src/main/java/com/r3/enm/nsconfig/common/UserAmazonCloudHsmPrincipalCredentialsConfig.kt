/*
 * Turns a user's Amazon CloudHSM partition, user name and password into runtime config, wrapping
 * each with PrimWrapper.setTo.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.PrimWrapper

data class UserAmazonCloudHsmPrincipalCredentialsConfig (val partition: String, val userName: String, val password: String) : RuntimeConfigInstantiable<RuntimeAmazonCloudHsmCredentialsConfig>() {
    /**
     * The return type is the principal-specific runtime type, narrower than the
     * RuntimeAmazonCloudHsmCredentialsConfig the base class is parameterised with; the user config
     * itself is passed along with the wrapped values.
     */
    override fun instantiate(context: ConfigContext): RuntimeAmazonCloudHsmPrincipalCredentialsConfig {
        return InstantiatedRuntimeAmazonCloudHsmPrincipalCredentialsConfig(
                this,
                PrimWrapper.setTo(partition),
                PrimWrapper.setTo(userName),
                PrimWrapper.setTo(password)
        )
    }
}
