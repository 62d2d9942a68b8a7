package com.r3.enm.nsconfig.runtime

import java.nio.file.Path

/**
 * The interactive shell: over SSH when sshdPort is set, and on the local console with localShell.
 */
abstract class RuntimeShellConfig(
        val commandsDirectory: AbstractPrimWrapper<Path>,
        val user: AbstractPrimWrapper<String?>,
        val password: AbstractPrimWrapper<String?>,
        val sshdPort: AbstractPrimWrapper<Int?>,
        val sshHostKeyDirectory: AbstractPrimWrapper<Path>,
        val localShell: AbstractPrimWrapper<Boolean>
) : RuntimeConfig()
