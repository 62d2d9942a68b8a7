/*
 * Concrete Utimaco HSM signing-key config that keeps the UserUtimacoHsmSigningKeyConfig it was
 * built from and passes every wrapped runtime value, by name and unchanged, to
 * RuntimeUtimacoHsmSigningKeyConfig.
 */
package com.r3.enm.nsconfig.runtime.signingservice

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig
import com.r3.enm.nsconfig.user.signingservice.UserUtimacoHsmSigningKeyConfig

/**
 * Only certificateStore is optional and defaults to null. Every other argument must be supplied.
 */
class InstantiatedRuntimeUtimacoHsmSigningKeyConfig(
    override val userConfig: UserUtimacoHsmSigningKeyConfig,
    alias: AbstractPrimWrapper<String>,
    keyStore: RuntimeUtimacoHsmKeyStoreConfig,
    group: AbstractPrimWrapper<String>,
    specifier: AbstractPrimWrapper<Int>,
    authThreshold: AbstractPrimWrapper<Int>,
    certificateStore: RuntimeLocalKeyStoreConfig? = null
) :
    RuntimeUtimacoHsmSigningKeyConfig(
        alias = alias,
        keyStore = keyStore,
        group = group,
        specifier = specifier,
        authThreshold = authThreshold,
        certificateStore = certificateStore
    )
