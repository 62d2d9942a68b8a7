package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig
import com.r3.enm.nsconfig.runtime.RuntimeRemoteAuthServiceConfig
import com.r3.enm.nsconfig.runtime.RuntimeShellConfig
import com.r3.enm.nsconfig.runtime.RuntimeSocketConfig
import com.r3.enm.nsconfig.user.signingservice.UserSigningServiceConfig
import java.nio.file.Path

/**
 * Instantiation of [RuntimeSigningServiceConfig] based on [UserSigningServiceConfig]
 */
class InstantiatedRuntimeSigningServiceConfig(
        override val userConfig: UserSigningServiceConfig,
        shell: RuntimeShellConfig?,
        hsmJars: List<AbstractPrimWrapper<Path>>,
        sharedLibraryPaths: List<AbstractPrimWrapper<Path>>,
        globalCertificateStore: RuntimeLocalKeyStoreConfig? = null,
        signingKeys: Map<String, RuntimeSigningKeyConfig>,
        signers: Map<String, RuntimeSigningTaskConfig>,
        adminListenerConfig: RuntimeSocketConfig?,
        authServiceConfig: RuntimeRemoteAuthServiceConfig?
) : RuntimeSigningServiceConfig(
        shell,
        hsmJars,
        sharedLibraryPaths,
        globalCertificateStore,
        signingKeys,
        signers,
        adminListenerConfig,
        authServiceConfig
)
