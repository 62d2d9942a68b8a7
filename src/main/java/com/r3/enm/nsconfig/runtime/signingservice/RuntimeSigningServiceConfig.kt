/*
 * Top-level runtime settings of the signing service. They cover an optional shell, HSM jar and
 * shared-library paths, and an optional global certificate store. They also hold named signing
 * keys and signing tasks, plus an optional admin listener and auth service.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeConfig
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig
import com.r3.enm.nsconfig.runtime.RuntimeRemoteAuthServiceConfig
import com.r3.enm.nsconfig.runtime.RuntimeShellConfig
import com.r3.enm.nsconfig.runtime.RuntimeSocketConfig
import java.nio.file.Path

/**
 * Keys and tasks are held in maps keyed by String.
 * RuntimeSigningKeyConfig.getCertificateStoreConfig receives this whole object as parentConfig.
 */
abstract class RuntimeSigningServiceConfig(
        val shell: RuntimeShellConfig?,
        val hsmJars: List<AbstractPrimWrapper<out Path>>,
        val sharedLibraryPaths: List<AbstractPrimWrapper<out Path>>,
        val globalCertificateStore: RuntimeLocalKeyStoreConfig?,

        val signingKeys: Map<String, RuntimeSigningKeyConfig>,
        val signers: Map<String, RuntimeSigningTaskConfig>,

        val adminListener: RuntimeSocketConfig?,
        val authServiceConfig: RuntimeRemoteAuthServiceConfig?
) : RuntimeConfig()
