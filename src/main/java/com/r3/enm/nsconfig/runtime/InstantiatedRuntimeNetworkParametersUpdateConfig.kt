/*
 * Builds a network parameters update runtime config, passing description and updateDeadline
 * through and keeping its UserNetworkParametersUpdateConfig.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.UserNetworkParametersUpdateConfig
import java.time.Instant

class InstantiatedRuntimeNetworkParametersUpdateConfig(override val userConfig: UserNetworkParametersUpdateConfig,
                                                       description: AbstractPrimWrapper<String>,
                                                       updateDeadline: AbstractPrimWrapper<Instant>) : RuntimeNetworkParametersUpdateConfig(description, updateDeadline)
