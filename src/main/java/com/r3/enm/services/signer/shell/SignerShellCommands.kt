/*
 * Declares the signer service's shell commands: one lists the configured signing processes, one
 * runs a named manual signing process, and one tests connections to the configured services. The
 * description examples show the shell syntax for each command.
 */
package com.r3.enm.services.signer.shell

import com.r3.enm.nsshell.Description
import com.r3.enm.nsshell.NetworkManagementShellCommands
import com.r3.enm.nsshell.RunCommand
import com.r3.enm.nsshell.ViewCommand

interface SignerShellCommands : NetworkManagementShellCommands {

    override fun serviceName() = "Signer"

    @ViewCommand
    @Description(description = "View all configured signing processes", example = "view signers")
    fun signers()

    @RunCommand
    @Description(description = "Run a given manual signing process", example = "run signer name: \"Example Signer Name\"")
    fun signer(name: String)

    @RunCommand
    @Description(description = "Test connections to the configured ENM services", example = "run clientHealthCheck")
    fun clientHealthCheck()
}
