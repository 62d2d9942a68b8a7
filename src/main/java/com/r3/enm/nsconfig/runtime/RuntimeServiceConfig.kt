package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig
import net.corda.core.utilities.NetworkHostAndPort

/**
 * What every HTTP-serving service has: the address it serves on, its database and its shell.
 */
abstract class RuntimeServiceConfig(
        val address: AbstractPrimWrapper<NetworkHostAndPort>,
        val database: RuntimeENMDBConfig,
        val shell: RuntimeShellConfig?
) : RuntimeConfig() {
    /** True when a shell is configured to listen over SSH or on the local console. */
    fun shouldStartShell(): Boolean = shell != null && (shell.sshdPort() != null || shell.localShell())
}
