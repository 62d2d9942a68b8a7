/*
 * Declares the NetworkMap shell commands. Read-only queries are marked @ViewCommand and
 * state-changing actions @RunCommand, and each carries an @Description with help text and a usage
 * example. The interface only fixes names, parameters and return types, and serviceName returns
 * the fixed service name "NetworkMap". Paged queries use DEFAULT_PAGE_SIZE entries per page.
 */
package com.r3.enm.services.networkmap.shell

import com.r3.enm.nsshell.Description
import com.r3.enm.nsshell.NetworkManagementShellCommands
import com.r3.enm.nsshell.RunCommand
import com.r3.enm.nsshell.ViewCommand

import java.nio.file.Path

import net.corda.core.identity.CordaX500Name
import net.corda.core.node.NetworkParameters
import net.corda.core.node.NodeInfo
import net.corda.core.node.NotaryInfo

interface NetworkMapShellCommands : NetworkManagementShellCommands {

    override fun serviceName() = "NetworkMap"

    @Description(
        description = "View the network parameters currently in use",
        example = "view networkParameters"
    )
    /**
     * Nullable, so callers must handle a missing parameter set rather than assume one exists.
     */
    @ViewCommand
    fun networkParameters(): NetworkParameters?

    @Description(
        description = "View the current pending network parameter update (if exists)",
        example = "view networkParametersUpdate"
    )
    /**
     * Per the description, this is null when no update is pending. Otherwise the map holds the
     * update's details under string keys.
     */
    @ViewCommand
    fun networkParametersUpdate(): Map<String, Any>?

    @Description(
        description = "View basic information about the currently notaries on the network",
        example = "view notaries"
    )
    @ViewCommand
    fun notaries(): List<NotaryInfo>

    @Description(
        description = "View all nodes currently within the public network",
        example = "view publicNetworkParticipants"
    )
    @ViewCommand
    fun publicNetworkParticipants(): List<CordaX500Name>

    @Description(
        description = "View all node infos currently within the public network",
        example = "view publicNetworkNodeInfos"
    )
    /**
     * Returns the public node infos together with per-platform-version counts in one result. It is
     * nullable, unlike the list-returning queries.
     */
    @ViewCommand
    fun publicNetworkNodeInfos(): NodeInfosAndPlatformVersions?

    @Description(
        description = "View all node infos with a publish request in staging",
        example = "view nodeInfosInStaging"
    )
    @ViewCommand
    fun nodeInfosInStaging(): List<NodeInfo>

    @Description(
        description = "View all node infos with a quarantined publish request",
        example = "view quarantinedNodeInfos"
    )
    @ViewCommand
    fun quarantinedNodeInfos(): List<QuarantinedNodeInfo>

    @Description(
        description = "Remove a node info from the quarantine table",
        example = "run purgeQuarantinedNodeInfo nodeInfoHash: FA84768F995E50BB61219A139B970560C9231035BC4F5D073AF4E38A4DDC3D58"
    )
    /**
     * Takes the node info hash as a hex string, as the example shows.
     */
    @RunCommand
    fun purgeQuarantinedNodeInfo(nodeInfoHash: String)

    @Description(
        description = "Remove a node from the staging table and into the network map",
        example = "run purgeStagedNodeInfo nodeInfoHash: FA84768F995E50BB61219A139B970560C9231035BC4F5D073AF4E38A4DDC3D58"
    )
    @RunCommand
    fun purgeStagedNodeInfo(nodeInfoHash: String)

    @Description(
        description = "Remove all nodes from the staging table and into the network map",
        example = "run purgeAllStagedNodeInfos"
    )
    /**
     * The bulk form of purgeStagedNodeInfo, taking no hash.
     */
    @RunCommand
    fun purgeAllStagedNodeInfos()

    @Description(
        description = "Test connections to the configured ENM services",
        example = "run clientHealthCheck"
    )
    @RunCommand
    fun clientHealthCheck()

    @Description(
        description = "View nodes that have or haven't accepted a given parameters update (100 entry per page, 0-indexed pagination)",
        example = "view nodesAcceptedParametersUpdate accepted: true, parametersHash: 0E3A4A700868D1E480A7C31E85621FE5E627A6A361EBE92B3F7A0048A90DE076 pageNumber: 0"
    )
    /**
     * pageNumber is zero-based over pages of DEFAULT_PAGE_SIZE entries. For example, pageNumber 1
     * covers entries 100 to 199. accepted selects whether nodes that have or have not accepted the
     * given parametersHash are listed.
     */
    @ViewCommand
    fun nodesAcceptedParametersUpdate(accepted: Boolean, parametersHash: String, pageNumber: Int): List<NodeHashAndInfo>

    @Description(
        description = "Register network parameters for update, networkParametersFile is the only required parameter since it can used on its own when whitelisting a notary with its' X500 name. Bear in mind only HA notaries can be whitelisted with X500 name.",
        example = "run networkParametersRegistration networkParametersFile: params.conf networkTrustStore: truststore.jks trustStorePassword: trustpass rootAlias: cordarootca"
    )
    /**
     * Only networkParametersFile is non-null. The trust store, its password and the root alias are
     * optional, which the description allows when notaries are whitelisted by X500 name.
     */
    @RunCommand
    fun networkParametersRegistration(
        networkParametersFile: Path,
        networkTrustStore: Path?,
        trustStorePassword: String?,
        rootAlias: String?)

    @Description(description = "Initiate flag day", example = "run flagDay")
    @RunCommand
    fun flagDay()

    @Description(description = "Cancel pending network parameters update", example = "run cancelUpdate")
    @RunCommand
    fun cancelUpdate()

    companion object {
        // Matches the 100-entry pages described for nodesAcceptedParametersUpdate.
        const val DEFAULT_PAGE_SIZE = 100
    }
}
