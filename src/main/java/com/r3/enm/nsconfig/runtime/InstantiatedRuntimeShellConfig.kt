/*
 * Carries the resolved shell settings with their user config and forwards all six wrappers by name
 * to RuntimeShellConfig without checking or changing them.
 */
package com.r3.enm.nsconfig.runtime

import com.r3.enm.nsconfig.user.UserShellConfig

import java.nio.file.Path

/**
 * user, password and sshdPort wrap nullable data, so a wrapper can be present while its data is
 * null.
 */
class InstantiatedRuntimeShellConfig(
        override val userConfig: UserShellConfig,
        commandsDirectory: AbstractPrimWrapper<Path>,
        user: AbstractPrimWrapper<String?>,
        password: AbstractPrimWrapper<String?>,
        sshdPort: AbstractPrimWrapper<Int?>,
        sshHostKeyDirectory: AbstractPrimWrapper<Path>,
        localShell: AbstractPrimWrapper<Boolean>
) : RuntimeShellConfig(
        commandsDirectory = commandsDirectory,
        user = user,
        password = password,
        sshdPort = sshdPort,
        sshHostKeyDirectory = sshHostKeyDirectory,
        localShell = localShell
)
