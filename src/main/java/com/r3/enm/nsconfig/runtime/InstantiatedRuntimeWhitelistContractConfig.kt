/*
 * Binds one whitelisted contract class name and its attachment hashes to the user config.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.UserWhitelistContractConfig

import net.corda.core.crypto.SecureHash

/**
 * attachmentIds is a plain list of SecureHash, so it carries no explicitly-set flag.
 */
class InstantiatedRuntimeWhitelistContractConfig(
        override val userConfig: UserWhitelistContractConfig,
        className: AbstractPrimWrapper<String>,
        attachmentIds: List<SecureHash>
) : RuntimeWhitelistContractConfig(
        className = className,
        attachmentIds = attachmentIds
)
