/*
 * Turns the user's shell settings into the runtime shell configuration. Both directories and the
 * local-shell flag fall back to the companion defaults when left null. Each directory is then
 * resolved through the context.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.runtime.InstantiatedRuntimeShellConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeShellConfig
import com.r3.enm.nsconfig.runtime.SorD
import com.r3.enm.nsdefaults.ENMDefaults
import java.nio.file.Path

/**
 * The interactive shell: over SSH on sshdPort with user and password, and/or on the local console.
 * Directories are resolved against the working directory.
 */
data class UserShellConfig(
        val commandsDirectory: Path? = null,
        val user: String? = null,
        val password: String? = null,
        val sshdPort: Int? = null,
        val sshHostKeyDirectory: Path? = null,
        val localShell: Boolean? = null
) : RuntimeConfigInstantiable<RuntimeShellConfig>() {
    /**
     * The null fallback is applied before resolve, so a default directory is resolved the same way
     * as a given one. The boolean passed to PrimWrapper is true only when the field was supplied;
     * for example, commandsDirectory = null yields the resolved default path with false. user,
     * password and sshdPort have no fallback and are passed on even when null.
     */
    override fun instantiate(context: ConfigContext): RuntimeShellConfig =
            InstantiatedRuntimeShellConfig(
                    this,
                    PrimWrapper(context.resolve(commandsDirectory ?: Defaults.commandsDirectory), commandsDirectory != null),
                    PrimWrapper.setTo(user),
                    PrimWrapper.setTo(password),
                    PrimWrapper.setTo(sshdPort),
                    PrimWrapper(context.resolve(sshHostKeyDirectory ?: Defaults.sshHostKeyDirectory), sshHostKeyDirectory != null),
                    SorD(localShell, Defaults.localShell)
            )

    /**
     * Fallbacks that instantiate reads for fields left null.
     */
    companion object Defaults {
        val commandsDirectory: Path = ENMDefaults.SHELL_COMMANDS_DIRECTORY
        val sshHostKeyDirectory: Path = ENMDefaults.SSH_HOST_KEY_DIRECTORY
        // The local console shell falls back to false.
        const val localShell = false
    }
}
