/*
 * Describes one contract class to whitelist with its attachment hashes, and converts it into the
 * runtime whitelist-entry form.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.InstantiatedRuntimeWhitelistContractConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeWhitelistContractConfig

import net.corda.core.crypto.SecureHash

data class UserWhitelistContractConfig(
        val className: String,
        val attachmentIds: List<SecureHash>
) : RuntimeConfigInstantiable<RuntimeWhitelistContractConfig>() {

    /**
     * Only className is wrapped, through PrimWrapper.setTo, while attachmentIds pass through as
     * given; neither field is nullable, so no fallback value is involved.
     */
    override fun instantiate(context: ConfigContext): RuntimeWhitelistContractConfig = InstantiatedRuntimeWhitelistContractConfig(
            this,
            PrimWrapper.setTo(className),
            attachmentIds)
}
