/*
 * Constant message text exposed as a zero-argument function, built only when invoked.
 */
package com.r3.enm.nspersistence.impl

internal object GettingConfigToBeDeployedMessage: () -> String {
    override fun invoke() = "Getting configuration to be deployed"
}
