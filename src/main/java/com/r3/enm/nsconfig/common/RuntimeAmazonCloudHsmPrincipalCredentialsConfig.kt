/*
 * Abstract cloud HSM principal credentials holding three wrappers that may not hold null:
 * partition, user name and password.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper

abstract class RuntimeAmazonCloudHsmPrincipalCredentialsConfig(
    val partition: AbstractPrimWrapper<String>,
    val userName: AbstractPrimWrapper<String>,
    val password: AbstractPrimWrapper<String>
) : RuntimeAmazonCloudHsmCredentialsConfig()
