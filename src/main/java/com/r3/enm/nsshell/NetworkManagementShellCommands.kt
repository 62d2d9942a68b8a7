package com.r3.enm.nsshell

/**
 * Base of a service's shell command interface. Its methods marked [ViewCommand] or [RunCommand]
 * are what the shell's "view" and "run" commands call.
 */
interface NetworkManagementShellCommands {
    fun serviceName(): String

    fun shutdown()
}
