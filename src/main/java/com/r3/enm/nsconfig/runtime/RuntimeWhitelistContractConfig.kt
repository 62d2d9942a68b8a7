package com.r3.enm.nsconfig.runtime

import net.corda.core.crypto.SecureHash

/**
 * A runtime config about a contract to whitelist explicitly
 */
abstract class RuntimeWhitelistContractConfig(
        val className: AbstractPrimWrapper<String>,
        val attachmentIds: List<SecureHash>
): RuntimeConfig()
