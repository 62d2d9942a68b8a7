/*
 * Abstract Gemalto password credentials: a key store name that may not be null, and a password
 * that may be.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper

abstract class RuntimeGemaltoPasswordCredentialsConfig(
    val keyStore: AbstractPrimWrapper<String>,
    val password: AbstractPrimWrapper<String?>
) : RuntimeGemaltoCrendentialsConfig()
