/*
 * Backs the network map shell commands by reading and changing network map and node info storage,
 * and by passing network parameters commands to the update handler. Read commands turn stored
 * entities into plain results and return null or empty lists when nothing is stored. Purge
 * commands either delete quarantined node infos or publish staged ones, looked up by hash.
 * Registration parses a user config file, logs a password-masked copy, validates it, and only then
 * submits a set-parameters command. After each successful parameters command every refresh
 * callback runs; exceptions from the handler or the callbacks are logged and printed rather than
 * rethrown.
 */
package com.r3.enm.services.networkmap.shell

import com.r3.enm.logging.ENMLoggable
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.ConfigErrors
import com.r3.enm.nsconfig.ConfigFile
import com.r3.enm.nsconfig.ConfigParsingException
import com.r3.enm.nsconfig.IncludedFileParser
import com.r3.enm.nsconfig.ParsingError
import com.r3.enm.nsconfig.ParsingErrorCause
import com.r3.enm.nsconfig.createMaskedConfig
import com.r3.enm.nsconfig.getAndValidateFile
import com.r3.enm.nsconfig.parseAs
import com.r3.enm.nsconfig.runtime.RuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.user.UserNetworkParametersConfig
import com.r3.enm.nspersistence.NetworkMapStorage
import com.r3.enm.nspersistence.NodeInfoStorage
import com.r3.enm.nsshell.ShellRenderer
import com.r3.enm.services.identitymanager.NetworkParametersCmd
import com.r3.enm.services.identitymanager.NetworkParametersUpdateHandler
import com.r3.enm.services.networkmap.healthcheck.NetworkMapClientHealthChecker
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigRenderOptions
import java.nio.file.Path
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.node.NetworkParameters
import net.corda.core.node.NodeInfo
import net.corda.core.node.NotaryInfo
import net.corda.nodeapi.internal.NodeInfoAndSigned
import net.corda.nodeapi.internal.network.NetworkMap

/**
 * Contains implementations of shell commands and helper methods for these commands.
 * Most implementations operate on Network Map storage.
 */
class NetworkMapShellCommandsImpl(private val networkMapStorage: NetworkMapStorage,
                                  private val nodeInfoStorage: NodeInfoStorage,
                                  private val clientHealthChecker: NetworkMapClientHealthChecker,
                                  private val networkParametersUpdateHandler: NetworkParametersUpdateHandler,
                                  private val identityManagerLocation: RuntimeRemoteENMServiceConfig,
                                  private val refreshNetworkMapCacheMethods: List<() -> Unit>,
                                  private val configContext: ConfigContext,
                                  override val ctx: LoggingContext,
                                  private val shutdownTask: () -> Unit) : NetworkMapShellCommands, ENMLoggable {

    /**
     * Delegates to the task injected at construction; this class does no cleanup of its own.
     */
    override fun shutdown() = shutdownTask()

    override fun nodesAcceptedParametersUpdate(accepted: Boolean, parametersHash: String, pageNumber: Int): List<NodeHashAndInfo> {
        // Pages are a fixed 100 entries, and pageNumber picks which page. The hash string is
        // parsed before storage is queried, so a malformed value fails here.
        return nodeInfoStorage.getNodesWithParametersUpdate(accepted, SecureHash.parse(parametersHash), 100, pageNumber).map {
            NodeHashAndInfo(it.first, it.second)
        }
    }

    /**
     * Returns null when no current parameters are stored.
     */
    override fun networkParameters(): NetworkParameters? {
        val parametersEntity = networkMapStorage.currentNetworkParameters
        return parametersEntity?.networkParameters
    }

    /**
     * The two entries are keyed by display labels for the shell. Returns null when no update is
     * pending.
     */
    override fun networkParametersUpdate(): Map<String, Any>? {
        val updateParametersEntity = networkMapStorage.currentParametersUpdate
        return updateParametersEntity?.let { mapOf("New Parameters" to it.networkParameters.networkParameters, "Update entity" to it.toParametersUpdate()) }
    }

    override fun notaries(): List<NotaryInfo> {
        // Falls back to an empty list when no parameters exist, so callers never need a null
        // check.
        return networkParameters()?.notaries ?: emptyList()
    }

    /**
     * Returns an empty list when no public network map has been stored.
     */
    override fun publicNetworkParticipants(): List<CordaX500Name> {
        // Each participant is listed under the name of its main (first) legal identity.
        return networkMapStorage.networkMaps.publicNetworkMap?.let { getNetworkMapNodeInfos(it.networkMap).map { it.legalIdentities.first().name } }
                ?: emptyList()
    }

    override fun publicNetworkNodeInfos(): NodeInfosAndPlatformVersions {
        val nodeInfos = networkMapStorage.networkMaps.publicNetworkMap?.let { getNetworkMapNodeInfos(it.networkMap) }
                ?: emptyList()
        // Counts nodes per platform version. For example, versions 4, 4, 5 become stats (4, 2) and
        // (5, 1), in order of first appearance.
        val platformVersions = nodeInfos.groupBy { it.platformVersion }.map { PlatformVersionStat(it.key, it.value.size) }
        return NodeInfosAndPlatformVersions(nodeInfos, platformVersions)
    }

    override fun nodeInfosInStaging(): List<NodeInfo> {
        // Each staged signed node info is verified, so one that fails verification makes the whole
        // call fail.
        return nodeInfoStorage.nodeInfosFromStaging.map { it.verified() }
    }

    override fun quarantinedNodeInfos(): List<QuarantinedNodeInfo> {
        return nodeInfoStorage.nodeInfosFromQuarantine.map {
            QuarantinedNodeInfo(it.nodeInfoHash, it.signedNodeInfo.verified(), it.quarantineReason)
        }
    }

    /**
     * Removes the entry outright and records it in the ops log only.
     */
    override fun purgeQuarantinedNodeInfo(nodeInfoHash: String) {
        opsLogger.info("Purging quarantined node info with hash $nodeInfoHash.")
        nodeInfoStorage.deleteQuarantinedNodeInfo(SecureHash.parse(nodeInfoHash))
    }

    /**
     * Despite the name, the staged entry is published into the network map rather than discarded,
     * and the action goes to the audit log.
     */
    override fun purgeStagedNodeInfo(nodeInfoHash: String) {
        auditLogger.info("Purging staged node info with hash $nodeInfoHash and moving node info into network map.")
        nodeInfoStorage.publishNodeInfoFromStaging(SecureHash.parse(nodeInfoHash))
    }

    override fun purgeAllStagedNodeInfos() {
        // The key is the hash of the raw signed bytes, which is the same hash the single-entry
        // purge expects from the user.
        nodeInfoStorage.nodeInfosFromStaging.forEach {
            val signedNodeInfo = NodeInfoAndSigned(it)
            auditLogger.info("Purging staged node info with hash ${signedNodeInfo.signed.raw.hash} and move node info into network map.")
            nodeInfoStorage.publishNodeInfoFromStaging(signedNodeInfo.signed.raw.hash)
        }
    }

    override fun clientHealthCheck() {
        clientHealthChecker.checkAllServices(ShellRenderer)
    }

    private fun getNetworkMapNodeInfos(networkMap: NetworkMap): List<NodeInfo> {
        // Hashes whose node info cannot be loaded are logged and dropped, so the result can be
        // shorter than the map's hash list.
        return networkMap.nodeInfoHashes.mapNotNull { hash ->
            val nodedeInfoAndSigned = nodeInfoStorage.getNodeInfo(hash)
            if (nodedeInfoAndSigned == null) {
                opsLogger.warn { "Failed to load node info for hash $hash." }
            }
            nodedeInfoAndSigned?.verified()
        }
    }

    @Suppress("NestedBlockDepth")
    override fun networkParametersRegistration(networkParametersFile: Path,
                                               networkTrustStore: Path?,
                                               trustStorePassword: String?,
                                               rootAlias: String?) {
        val renderer = ShellRenderer

        // A missing main file is an error. The custom includer records includes it cannot find,
        // and those are read back after parsing.
        val configParseOptions = ConfigParseOptions.defaults()
                .setAllowMissing(false)
                .setIncluder(IncludedFileParser())

        val networkParametersConfigFile = getAndValidateFile(networkParametersFile)
        // Substitutions are resolved here; unresolved ones surface as a ConfigException when the
        // config is parsed into the typed class below.
        val sourceConfig = ConfigFactory.parseFile(networkParametersConfigFile, configParseOptions).resolve()
        // The masked copy is used only for logging; parsing and registration use the unmasked
        // source config.
        val maskedConfig = createMaskedConfig(UserNetworkParametersConfig::class, sourceConfig, "password")
        ctx.ops.info("Passwords in '${UserNetworkParametersConfig::class.simpleName}' configuration file are removed from logs.")
        ctx.ops.info(maskedConfig.root().render(ConfigRenderOptions.defaults().setOriginComments(false)))

        val userNetworkParametersConfigFile: ConfigFile<UserNetworkParametersConfig> = try {
            // Errors are copied into a mutable set so that missing-include errors can be appended
            // to them later.
            sourceConfig.parseAs(UserNetworkParametersConfig::class, ctx)
                    .let { ConfigFile(it.result as UserNetworkParametersConfig, it.errors.toMutableSet()) }
        } catch (ex: ConfigException) {
            // Unresolved substitutions map to SUBSTITUTION_ERROR and every other ConfigException
            // maps to PARSE_ERROR; a null message yields an empty detail list.
            when (ex) {
                is ConfigException.UnresolvedSubstitution -> throw ConfigParsingException(
                        "Config substitution error",
                        ex,
                        ConfigErrors.SUBSTITUTION_ERROR,
                        listOf(ex.message).filterNotNull())
                else -> throw ConfigParsingException(
                        "Error while validating config.",
                        ex,
                        ConfigErrors.PARSE_ERROR,
                        listOf(ex.message).filterNotNull())
            }
        }

        // This must run after parsing, because the includer only fills its missing-file list while
        // includes are processed.
        userNetworkParametersConfigFile.parseErrors += (configParseOptions.includer as IncludedFileParser)
                .missingFiles.map { ParsingError(it.name, ParsingErrorCause.MISSING_IMPORT) }
        // Fills validationErrors, which must happen before they are read below.
        userNetworkParametersConfigFile.validate(configContext)

        userNetworkParametersConfigFile.parseErrors.forEach {
            opsLogger.error(it.toString())
            renderer.printError(it.toString())
        }

        userNetworkParametersConfigFile.validationErrors.forEach {
            opsLogger.error(it.msg)
            renderer.printError(it.msg)
        }

        // Parse and validation errors above are logged and printed, and registration is not
        // attempted when any are present.
        if (userNetworkParametersConfigFile.parseErrors.any() || userNetworkParametersConfigFile.validationErrors.any()) return
        // Reached only with a config free of errors, so the conversion works on validated input.
        val registerParametersCmd = userNetworkParametersConfigFile.config.toRuntimeConfig(configContext)
        try {
            // The trust store path, password and root alias may be null and are passed through
            // unchanged with the identity manager location. Caches are refreshed only if
            // processing did not throw.
            networkParametersUpdateHandler.processNetworkParameters(networkParametersUpdateHandler.createSetParametersCmd(registerParametersCmd, networkTrustStore,
                    trustStorePassword, rootAlias, identityManagerLocation))
            refreshNetworkMapCacheMethods.forEach { it() }
        } catch (nsError: Exception) {
            // Catches failures from building or processing the command and from the refresh
            // callbacks. A null message gets a fixed fallback when printed.
            opsLogger.error(nsError.message)
            renderer.printError(nsError.message ?: "Failed to register Network Parameters")
        }
    }

    override fun flagDay() {
        try {
            // Refresh callbacks run only after the flag day is processed without an exception.
            networkParametersUpdateHandler.processNetworkParameters(NetworkParametersCmd.FlagDay)
            refreshNetworkMapCacheMethods.forEach { it() }
        } catch (nsError: Exception) {
            opsLogger.error(nsError.message)
            ShellRenderer.printError(nsError.message ?: "Failed to execute Flag Day")
        }
    }

    override fun cancelUpdate() {
        try {
            // Same pattern as flag day: process, then refresh, otherwise log and print the error.
            networkParametersUpdateHandler.processNetworkParameters(NetworkParametersCmd.CancelUpdate)
            refreshNetworkMapCacheMethods.forEach { it() }
        } catch (nsError: Exception) {
            opsLogger.error(nsError.message)
            ShellRenderer.printError(nsError.message ?: "Failed to cancel Network Parameters update")
        }
    }
}
