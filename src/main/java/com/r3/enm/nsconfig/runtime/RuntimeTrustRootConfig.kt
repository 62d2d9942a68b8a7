package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.UserTrustRootConfig
import java.nio.file.Path

/**
 * A runtime config about a trust root.
 */
class RuntimeTrustRootConfig(
        override val userConfig: UserTrustRootConfig,
        location: Path,
        password: String,
        val rootAlias: String
): RuntimeKeyStoreConfig(location, password)
