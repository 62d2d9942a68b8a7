/*
 * Holds the user-written settings of a signing service, checks them and turns them into a runtime
 * configuration. The first rule set passed to the superclass checks the fields against each other:
 * key aliases, schedules, certificate store, HSM libraries, shell versus admin listener, and
 * plugins. The second rule set checks ports through checkPortAvailability and requires auth
 * settings whenever an admin listener is set. The rule lambdas read the constructor properties and
 * the extension helpers from Defaults, and instantiate converts each section with the same
 * ConfigContext.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.checkPortAvailability
import com.r3.enm.nsconfig.runtime.signingservice.InstantiatedRuntimeSigningServiceConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeHsmLibraryConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningKeyConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningServiceConfig
import com.r3.enm.nsconfig.runtime.signingservice.RuntimeSigningTaskConfig
import com.r3.enm.nsconfig.user.UserRemoteAuthServiceConfig
import com.r3.enm.nsconfig.user.UserServiceConfig
import com.r3.enm.nsconfig.user.UserShellConfig
import com.r3.enm.nsconfig.user.UserSocketConfig

/**
 * The user configuration for a signing service
 */
data class UserSigningServiceConfig(
        val shell: UserShellConfig?,
        val hsmLibraries: List<UserHsmLibraryConfig> = hsmLibraries(),
        val globalCertificateStore: UserLocalKeyStoreConfig? = globalCertificateStore(),
        val signingKeys: Map<String, UserSigningKeyConfig<RuntimeSigningKeyConfig>> = mapOf(),
        val signers: Map<String, UserSigningTaskConfig<RuntimeSigningTaskConfig>>,
        val adminListener: UserSocketConfig?,
        val authServiceConfig: UserRemoteAuthServiceConfig?) : UserServiceConfig<RuntimeSigningServiceConfig>(
        setOf(
                ValidationRule("signingKeys", {
                    /**
                     * Signers with a null alias are skipped. Example: signer "csr" with alias
                     * "k1", while signingKeys holds only "k2", gives one message naming both.
                     */
                    signers
                            .filterValues { it.signingKeyAlias != null }
                            .filterValues { !signingKeys.containsKey(it.signingKeyAlias) }
                            .map { "A corresponding key configuration within 'signingKeys' could not be found matching alias [${it.value.signingKeyAlias}] for signer [${it.key}]" }
                }),
                ValidationRule("scheduledSigners", {
                    // If the alias is absent from signingKeys, the lookup is null and "== true" is
                    // false. Such signers are left to the "signingKeys" rule rather than reported
                    // here.
                    signers
                            .filterValues { it.schedule != null && signingKeys[it.signingKeyAlias]?.requiresUserInput() == true }
                            .map { "The signer [${it.key}] cannot be scheduled as it requires manual authentication" }
                }),
                ValidationRule("signingKeyCertificateStore", {
                    // A global store satisfies every key, so the per-key check is skipped
                    // entirely.
                    if (globalCertificateStore != null) {
                        emptyList<String>()
                    } else {
                        // There is no distinct here, so two signers sharing one alias produce two
                        // identical messages.
                        signers
                                .filterValues { signingKeys[it.signingKeyAlias]?.requiresGlobalCertificateStore() == true }
                                .map { "The signing key [${it.value.signingKeyAlias}] requires a certificate store to be configured" }
                    }
                }),
                ValidationRule("hsmLibraries", {
                    // LOCAL keys pass whatever hsmLibraries contains.
                    val typesNotRequiringJars = setOf(KeyType.LOCAL)
                    // Holds the key types that some hsmLibraries entry covers; a key passes if its
                    // type is in this set.
                    val configuredHSMJars = hsmLibraries
                            .map { it.type }
                            .distinct()
                            .toSet()
                    // If it's not local then a corresponding jar definition should be provided through the 'hsmLibraries' block.
                    signingKeys
                            .filterValues { it.type !in typesNotRequiringJars && it.type !in configuredHSMJars }
                            .map {
                                ("Signing keys are configured with type [${it.value.type}] however the corresponding HSM " +
                                        "library has not been configured. Please create an entry in the 'hsmLibraries' " +
                                        "configuration block that refers to the appropriate [${it.value.type}] libraries. " +
                                        "See documentation for more information.")
                            }
                            .distinct()
                }),
                /**
                 * Ensure at least one of admin listener and shell config is present
                 */
                ValidationRule("shell", "- missing shell and adminListener configurations, " +
                        "one of them needs to be present", { shell != null || adminListener != null }),
                ValidationRule("adminListener.port", "- identical port defined as 'shell.sshdPort'", { (adminListener == null || shell?.sshdPort != adminListener.port) }),
                /**
                 * The shell must not be configured when the admin listener is defined
                 */
                ValidationRule("shell", "- the usage of service's shell is disabled if the adminListener is defined", { adminListener == null || shell == null }),
                ValidationRule ("CA service locations", "CA service locations must not contain more than one service",
                        { signers.values.filter { it is UserCSRSigningTaskConfig || it is UserCRLSigningTaskConfig }.all { it.serviceLocation.size == 1 } }),
                // Check that if the service for CA signing has been configured, the plugins for all CA signing tasks are the same
                ValidationRule("CA plugins", "- CA (CSR, CRL) plugins must be the same", {
                    // A task without a plugin is ignored. The rule fails only when the plugins
                    // that are set differ in class or jar.
                    val caSigningTasks = signers.getCaSigningTasks()
                    val plugins = caSigningTasks.mapNotNull { it.plugin }
                    if(caSigningTasks.isNotEmpty() && plugins.isNotEmpty()) {
                        // Example: a CSR plugin (A, a.jar) and a CRL plugin (A, b.jar) give two
                        // distinct pairs, so the size is 2 and the rule fails.
                        plugins.map { Pair(it.pluginClass, it.pluginJar) }.toSet().size == 1
                    } else {
                        // The rule passes when there are no CA tasks or when none of them has a
                        // plugin.
                        true
                    }
                }),
                // Check that if the service for non-CA signing has been configured, the plugins for all non-CA signing tasks are the same
                ValidationRule("non-CA plugins", "- non-CA (NetMap, NetParams) must be the same", {
                    // Works the same as the CA plugin rule, but over network map and network
                    // parameters tasks.
                    val nonCaSigningTasks = signers.getNonCaSigningTasks()
                    val plugins = nonCaSigningTasks.mapNotNull { it.plugin }
                    if(nonCaSigningTasks.isNotEmpty() && plugins.isNotEmpty()) {
                        // Equal class and jar on every plugin collapse to a single pair, which is
                        // the only passing case.
                        plugins.map { Pair(it.pluginClass, it.pluginJar) }.toSet().size == 1
                    } else {
                        // The rule passes when there are no non-CA tasks or when none of them has
                        // a plugin.
                        true
                    }
                }),
                // If plugins are used for both CA and non-CA signing, the signers must not use configs that are not necessary
                ValidationRule("Plugin or default signer", "- If you're using a plugin for both CA/non-CA signing, " +
                        "signingKeys and hsmLibraries fields must be empty or not defined", {
                    // The two flags are only combined with "&&" below, so the rule applies exactly
                    // when at least one CA task and at least one non-CA task carry a plugin.
                    val nonCaPluginDefined = signers.getCaSigningTasks().any { it.plugin != null }
                    val caPluginDefined = signers.getNonCaSigningTasks().any { it.plugin != null }
                    // In that case every alias must be null, and both hsmLibraries and signingKeys
                    // must be empty.
                    if (caPluginDefined && nonCaPluginDefined){
                        (signers.getNonCaSigningTasks().all { it.signingKeyAlias == null } &&
                                signers.getCaSigningTasks().all { it.signingKeyAlias == null } &&
                                hsmLibraries.isEmpty() &&
                                signingKeys.isEmpty())
                    } else {
                        // The rule passes if either group has no plugin.
                        true
                    }
                }),
                // If a plugin is used, signingKeyAlias must be null, because it will not be used
                ValidationRule("Plugin or default signer", "- If you are using your own plugin (CA or non-CA), " +
                        "the corresponding signing keys and signing key aliases must be empty or not defined because they will not be used", {
                    // The two flags are computed separately because only one group is checked,
                    // chosen by the branch order below.
                    val nonCaPluginDefined = signers.getNonCaSigningTasks().any { it.plugin != null }
                    val caPluginDefined = signers.getCaSigningTasks().any { it.plugin != null }
                    // A plugin on any CA task means every CA task must have a null alias,
                    // including CA tasks that have no plugin themselves.
                    if(caPluginDefined){
                        // Non-CA tasks are not examined in this branch, even when they also have a
                        // plugin.
                        signers.getCaSigningTasks().all { it.signingKeyAlias == null }
                    } else if(nonCaPluginDefined) {
                        // Reached only when no CA task has a plugin.
                        signers.getNonCaSigningTasks().all { it.signingKeyAlias == null }
                    } else {
                        // The rule passes when no task in either group has a plugin.
                        true
                    }
                })
        ),
        setOf(
                ValidationRule("shell.sshdPort", "- port number ${shell?.sshdPort} is unavailable", { checkPortAvailability(shell?.sshdPort) }),
                ValidationRule("adminListener.port", "- port number ${adminListener?.port} is unavailable", { checkPortAvailability(adminListener?.port) }),
                ValidationRule("authServiceConfig", "- auth service must be configured if admin listener is configured", { authServiceConfig != null || adminListener == null})
        )
) {
    // Supplies the constructor's default values and the task-grouping extensions used by the
    // plugin rules. Tasks of any other subtype fall into neither group.
    companion object Defaults {
        /**
         * Returns null, so globalCertificateStore is unset by default and the
         * "signingKeyCertificateStore" rule then demands a store from any key that needs one.
         */
        fun globalCertificateStore(): UserLocalKeyStoreConfig? {
            return null
        }

        /**
         * Returns an empty list, so by default only LOCAL keys pass the "hsmLibraries" rule.
         */
        fun hsmLibraries(): List<UserHsmLibraryConfig> {
            return listOf()
        }

        /**
         * Return all CA (CSR and CRL) signing tasks of these signers.
         */
        fun Map<String, UserSigningTaskConfig<RuntimeSigningTaskConfig>>.getCaSigningTasks(): List<UserSigningTaskConfig<RuntimeSigningTaskConfig>> = values.filter { it is UserCSRSigningTaskConfig || it is UserCRLSigningTaskConfig }

        /**
         * Return all non-CA (network map and network parameters) signing tasks of these signers.
         */
        fun Map<String, UserSigningTaskConfig<RuntimeSigningTaskConfig>>.getNonCaSigningTasks(): List<UserSigningTaskConfig<RuntimeSigningTaskConfig>> = values.filter { it is UserNetworkMapSigningTaskConfig || it is UserNetworkParametersSigningTaskConfig }
    }

    // Converts each section with toRuntimeConfig(context) and casts the result to the expected
    // runtime type; this object itself is also passed along. The HSM libraries produce two lists,
    // both in hsmLibraries order: all their jars flattened into one list, and the sharedLibDir of
    // each library that defines one. The auth service instead goes through toDefaultRuntimeConfig.
    override fun instantiate(context: ConfigContext): RuntimeSigningServiceConfig = InstantiatedRuntimeSigningServiceConfig(
            this,
            shell?.toRuntimeConfig(context)?.cast(),
            hsmLibraries.flatMap { it.toRuntimeConfig(context).cast<RuntimeHsmLibraryConfig>().jars },
            hsmLibraries
                    .filter { it.sharedLibDir != null }
                    .map { it.toRuntimeConfig(context).cast<RuntimeHsmLibraryConfig>().sharedLibDir },
            (globalCertificateStore?.toRuntimeConfig(context) ?: globalCertificateStore()?.toDefaultRuntimeConfig(context))?.cast(),
            signingKeys.mapValues {
                // mapValues keeps the aliases as keys, so the signingKeyAlias of each runtime
                // signer still resolves against this map.
                it.value.toRuntimeConfig(context).cast<RuntimeSigningKeyConfig>()
            },
            signers.mapValues { it.value.toRuntimeConfig(context).cast<RuntimeSigningTaskConfig>() },
            adminListener?.toRuntimeConfig(context)?.cast(),
            authServiceConfig?.toDefaultRuntimeConfig(context)
    )
}
