/*
 * Base for Utimaco credentials that leaves the username wrapper abstract for each variant to
 * supply.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper

abstract class RuntimeUtimacoCredentialsConfig : RuntimeCredentialsConfig() {

    /**
     * Subclasses implement this as a constructor property, and the wrapper itself may hold a null
     * username.
     */
    abstract val username: AbstractPrimWrapper<String?>
}
