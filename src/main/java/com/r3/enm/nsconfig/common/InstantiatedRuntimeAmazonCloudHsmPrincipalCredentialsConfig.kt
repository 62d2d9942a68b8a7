/*
 * Concrete runtime credentials for a cloud HSM principal, keeping the user config it came from and
 * handing partition, user name and password wrappers to the abstract parent.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper

class InstantiatedRuntimeAmazonCloudHsmPrincipalCredentialsConfig(
    override val userConfig: UserAmazonCloudHsmPrincipalCredentialsConfig,
    partition: AbstractPrimWrapper<String>,
    userName: AbstractPrimWrapper<String>,
    password: AbstractPrimWrapper<String>
) : RuntimeAmazonCloudHsmPrincipalCredentialsConfig(
    partition,
    userName,
    password
)
