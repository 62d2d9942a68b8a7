/*
 * Abstract password-only credentials whose single password wrapper may not hold null.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper

abstract class RuntimeBCPasswordCredentialsConfig(
    val password: AbstractPrimWrapper<String>
) : RuntimeCredentialsConfig()
