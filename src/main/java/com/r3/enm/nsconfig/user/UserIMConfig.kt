/*
 * Defines the user-facing IM service configuration, checks it against two sets of validation
 * rules, and turns it into a runtime configuration. The first rule set checks internal
 * consistency: the workflow types, unique plugin aliases, and distinct ports across address,
 * shell, admin listener and workflow listeners. The second set probes port availability through
 * checkPortAvailability and requires an auth service whenever an admin listener exists.
 * instantiate resolves each section against a ConfigContext, falling back to the Defaults
 * companion for the local signer.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.checkPortAvailability
import com.r3.enm.nsconfig.runtime.InstantiatedRuntimeIMConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeIMConfig
import com.r3.enm.nsconfig.runtime.RuntimeIMServiceConfig
import com.r3.enm.nsconfig.runtime.enmdb.RuntimeENMDBConfig

import net.corda.core.utilities.NetworkHostAndPort

/**
 * Exactly one ISSUANCE workflow is required and at most one REVOCATION workflow is allowed. Rules
 * on an optional section pass when it is absent, because a null port never equals a real port, and
 * a shell and an adminListener may not both be set. Messages in the second set interpolate their
 * port values when the object is constructed.
 */
data class UserIMConfig(
    val address: NetworkHostAndPort,
    val database: UserENMDBConfig,
    val workflows: Map<String, UserIMServiceConfig<RuntimeIMServiceConfig>>,
    val localSigner: UserLocalSignerConfig?,
    val shell: UserShellConfig?,
    val adminListener: UserSocketConfig? = null,
    val authServiceConfig: UserRemoteAuthServiceConfig? = null,
    val crlIssuer: String? = null
) : UserServiceConfig<RuntimeIMConfig>(
    mutableSetOf(
        ValidationRule("workflows", "- no workflow config with type = ISSUANCE") {workflows.any { it.value.type == ConfigFileServiceType.ISSUANCE }},
        ValidationRule("workflows", "- multiple workflow configs found with type = ISSUANCE") {workflows.count { it.value.type == ConfigFileServiceType.ISSUANCE } < 2},
        ValidationRule("workflows", "- multiple workflow configs found with type = REVOCATION") {workflows.count { it.value.type == ConfigFileServiceType.REVOCATION } < 2},
        ValidationRule("workflows", "- plugin alias needs to be unique") {
            // mapNotNull drops workflows without an alias, so any number of unaliased plugins
            // passes this rule.
            val workflowAliases = workflows.mapNotNull { it.value.plugin.alias }
            // Counting each alias catches repeats, so aliases [a, b, a] give a count of 2 for a
            // and the rule fails.
            workflowAliases.isEmpty() || workflowAliases.groupingBy { it }.eachCount().none { it.value > 1 }
        },
        ValidationRule("workflows", "- workflow config(s) found sharing identical 'enmListener.port' value as 'address' port"){workflows.none { it.value.enmListener?.port  == address.port }},
        ValidationRule("workflows", "- workflow configs found sharing identical 'enmListener.port' values") {workflows.mapNotNull { it.value.enmListener?.port }.let { ports -> ports.distinct().size == ports.size }},
        ValidationRule("shell.sshdPort", "- identical port defined in 'address'") {shell?.sshdPort != address.port},
        ValidationRule("shell.sshdPort", "- identical port(s) defined under workflows 'enmListener.port'") {shell?.sshdPort == null || workflows.none { it.value.enmListener?.port  == shell?.sshdPort }},
        ValidationRule("shell", "- the usage of service's shell is disabled if the adminListener is defined") {adminListener == null || shell == null},
        ValidationRule("adminListener.port", "- identical port defined in 'address'") {adminListener?.port != address.port},
        ValidationRule("adminListener.port", "- identical port(s) defined under workflows 'enmListener.port'") {adminListener?.port == null || workflows.none { adminListener?.port == it.value.enmListener?.port }},
        ValidationRule("adminListener.port", "- identical port defined as 'shell.sshdPort'") {adminListener == null || shell?.sshdPort != adminListener.port}
    ),
    mutableSetOf(
        ValidationRule("shell.sshdPort", "- port number ${shell?.sshdPort} is unavailable"){checkPortAvailability(shell?.sshdPort)},
        ValidationRule("address", "- port number ${address.port} is unavailable"){checkPortAvailability(address.port)},
        ValidationRule("workflows") {workflows.filter { !checkPortAvailability(it.value.enmListener?.port) }.map { "- port number ${it.value.enmListener?.port} is unavailable" }},
        ValidationRule("adminListener.port", "- port number ${adminListener?.port} is unavailable"){checkPortAvailability(adminListener?.port)},
        ValidationRule("authServiceConfig", "- auth service must be configured if admin listener is configured"){ authServiceConfig != null || adminListener == null}
    )
) {
    // Each nested section converts itself with the same context. The local signer and shell also
    // receive a flag saying whether they equal the value from Defaults. An absent local signer
    // falls back to the default's toDefaultRuntimeConfig.
    override fun instantiate(context: ConfigContext): RuntimeIMConfig {
        // Arguments are positional, so their order must match the constructor of
        // InstantiatedRuntimeIMConfig.
        return InstantiatedRuntimeIMConfig(
            this,
            PrimWrapper.setTo(address),
            database.toRuntimeConfig(context),
            workflows.mapValues { it.value.toRuntimeConfig(context) },
            localSigner?.toRuntimeConfig(context, (localSigner == Defaults.localSigner()))
                    ?:  Defaults.localSigner()?.toDefaultRuntimeConfig(context),
            shell?.toRuntimeConfig(context, (shell == Defaults.shell())),
            adminListener?.toRuntimeConfig(context),
            authServiceConfig?.toDefaultRuntimeConfig(context),
            // A missing or blank CRL issuer falls back to "DOORMAN"
            PrimWrapper.setTo(if (crlIssuer != null && crlIssuer.isNotBlank()) crlIssuer else "DOORMAN")
        )
    }

    // Both defaults return null, so an absent localSigner still yields null after the elvis
    // fallback.
    companion object Defaults {
        fun localSigner(): UserLocalSignerConfig? = null
        fun shell(): Nothing? = null
    }
}
