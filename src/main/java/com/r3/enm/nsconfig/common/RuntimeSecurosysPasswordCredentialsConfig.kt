/*
 * Abstract Securosys password credentials that override the parent's username with the same
 * wrapper and add a password wrapper that may hold null.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.runtime.AbstractPrimWrapper

abstract class RuntimeSecurosysPasswordCredentialsConfig(
    override val username: AbstractPrimWrapper<String?>,
    val password: AbstractPrimWrapper<String?>
) : RuntimeSecurosysCrendentialsConfig(username)
