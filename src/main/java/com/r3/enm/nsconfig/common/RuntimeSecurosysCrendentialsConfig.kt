/*
 * Base for Securosys credentials, declaring an open username wrapper that may hold null, which
 * subclasses override.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper

abstract class RuntimeSecurosysCrendentialsConfig(
    open val username: AbstractPrimWrapper<String?>
) : RuntimeCredentialsConfig()
