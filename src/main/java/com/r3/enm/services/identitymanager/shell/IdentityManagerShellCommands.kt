/*
 * Declares the Identity Manager's shell commands: view commands that list requests at each stage
 * of signing and revocation, a view of the approval plugins, and one run command that opens a
 * plugin's own menu. The Description annotations supply each command's help text and example
 * syntax.
 */
package com.r3.enm.services.identitymanager.shell

import com.r3.enm.nsshell.Description
import com.r3.enm.nsshell.NetworkManagementShellCommands
import com.r3.enm.nsshell.RunCommand
import com.r3.enm.nsshell.ViewCommand

/**
 * Shell commands of the Identity Manager: the requests at each stage, and its approval plugins.
 */
interface IdentityManagerShellCommands : NetworkManagementShellCommands {
    /**
     * Implementations inherit this fixed service name unless they override it.
     */
    override fun serviceName() = "IdentityManager"

    @Description(description = "View the certificate signing requests waiting for approval", example = "view csrsWaitingApproval")
    @ViewCommand
    fun csrsWaitingApproval(): List<String>

    @Description(description = "View the approved certificate signing requests waiting to be signed", example = "view approvedCsrs")
    @ViewCommand
    fun approvedCsrs(): List<String>

    @Description(description = "View the certificate revocation requests waiting for approval", example = "view crrsWaitingApproval")
    @ViewCommand
    fun crrsWaitingApproval(): List<String>

    @Description(description = "View the approved certificate revocation requests waiting for the next CRL", example = "view approvedCrrs")
    @ViewCommand
    fun approvedCrrs(): List<String>

    @Description(description = "View the approval plugins", example = "view approvalPlugins")
    @ViewCommand
    fun approvalPlugins(): List<String>

    /**
     * The alias selects the plugin, and the example shows how it is passed as a named argument.
     */
    @Description(description = "Run the command menu of an approval plugin", example = "run approvalPlugin alias: shell-approval")
    @RunCommand
    fun approvalPlugin(alias: String)
}
