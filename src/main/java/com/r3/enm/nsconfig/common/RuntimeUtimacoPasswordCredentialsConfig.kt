/*
 * Abstract Utimaco password credentials, supplying the parent's abstract username and adding a
 * password wrapper that may hold null.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper

abstract class RuntimeUtimacoPasswordCredentialsConfig(
    override val username: AbstractPrimWrapper<String?>,
    val password: AbstractPrimWrapper<String?>
) : RuntimeUtimacoCredentialsConfig()
