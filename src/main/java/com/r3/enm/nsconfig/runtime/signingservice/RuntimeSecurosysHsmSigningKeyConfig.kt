/*
 * Signing-key settings for a key held in a Securosys HSM. They name the HSM key store to connect
 * to, a list of credentials, and an optional local certificate store.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.common.RuntimeSecurosysCrendentialsConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig

/**
 * alias narrows the base type to PrimWrapper. certificateStore defaults to null. The class stays
 * abstract, so subclasses must still implement getCertificateStoreConfig.
 */
abstract class RuntimeSecurosysHsmSigningKeyConfig(override val alias: PrimWrapper<String>,
                                                   val keyStore: RuntimeSecurosysHsmKeyStoreConfig,
                                                   val credentials: List<RuntimeSecurosysCrendentialsConfig>,
                                                   val certificateStore: RuntimeLocalKeyStoreConfig? = null) : RuntimeSigningKeyConfig(alias) {
}
