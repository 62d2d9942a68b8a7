/*
 * Holds the user-supplied settings for a network map service, validates them and converts them
 * into a runtime configuration. The first rule set compares fields with each other and mainly
 * keeps the address, ENM listener, admin listener and shell SSH ports distinct. The second set
 * calls checkPortAvailability on each of those ports and checks the auth settings. The Defaults
 * companion builds fallback sub-configs, and instantiate wraps each value that is set or
 * substitutes a default when a field is absent.
 */
package com.r3.enm.nsconfig.user

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.checkPortAvailability
import com.r3.enm.nsconfig.runtime.InstantiatedRuntimeNetworkMapConfig
import com.r3.enm.nsconfig.runtime.NullRuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeNetworkMapConfig
import com.r3.enm.nsconfig.runtime.SorD
import net.corda.core.utilities.NetworkHostAndPort

/**
 * Each ValidationRule pairs a field path, a message and a predicate that is true when the config
 * is acceptable. Messages are built when the object is constructed, so pollingInterval = 500
 * yields "500 must be at least 1000". Setting checkRevocation = true with revocation = null fails
 * the first rule.
 */
data class UserNetworkMapConfig(
        val address: NetworkHostAndPort,
        val database: UserENMDBConfig,
        val pollingInterval: Long,
        val versionInfoValidation: UserVersionInfoValidationConfig?,
        val localSigner: UserLocalSignerConfig?,
        val enmListener: UserSocketConfig?,
        val adminListener: UserSocketConfig? = null,
        val checkRevocation: Boolean? = null,
        val identityManager: UserRemoteENMServiceConfig?,
        val revocation: UserRemoteENMServiceConfig?,
        val shell: UserShellConfig?,
        val crlIssuer: String? = null,
        val authServiceConfig: UserRemoteAuthServiceConfig? = null,
        val authObjectId: String? = null,
        val fallbackVerificationCertificateChainHash: String? = null)
    : UserServiceConfig<RuntimeNetworkMapConfig>(
        userValidationRules = setOf(
                ValidationRule("revocation", "- revocation needs to be configured if checkRevocation is set to true", { checkRevocation!=true || revocation != null }),
                ValidationRule("pollingInterval", "$pollingInterval must be at least 1000", { pollingInterval>= 1000 }),
                ValidationRule("enmListener.port", "- identical port defined in 'address'", { enmListener==null || enmListener.port != address.port}),
                ValidationRule("shell.sshdPort", "- identical port defined in 'address'", { shell?.sshdPort != address.port}),
                ValidationRule("shell.sshdPort", "- identical port defined as 'enmListener.port'", { !(shell != null && shell.sshdPort == enmListener?.port)}),
                ValidationRule("shell", "- the usage of service's shell is disabled if the adminListener is defined", { adminListener == null || shell == null}),
                ValidationRule("adminListener.port", "- identical port defined in 'address'", { adminListener == null || adminListener.port!= address.port}),
                ValidationRule("adminListener.port", "- identical port defined as 'enmListener.port'", { !(adminListener != null && enmListener != null && adminListener.port == enmListener.port)}),
                ValidationRule("adminListener.port", "- identical port defined as 'shell.sshdPort'", { !(adminListener != null && shell != null && adminListener.port == shell.sshdPort)})
        ),
        // Port availability and auth settings are checked separately from the structural rules above
        runtimeValidationRules = mutableSetOf(
                ValidationRule("enmListener.port", "- port number ${enmListener?.port} is unavailable", { checkPortAvailability(enmListener?.port) }),
                ValidationRule("shell.sshdPort", "- port number ${shell?.sshdPort} is unavailable", { checkPortAvailability(shell?.sshdPort) }),
                ValidationRule("address", "- port number ${address.port} is unavailable", { checkPortAvailability(address.port) }),
                ValidationRule("adminListener.port", "port number ${adminListener?.port} is unavailable", { checkPortAvailability(adminListener?.port) }),
                ValidationRule("authObjectId", "- auth object ID must not be empty", { authObjectId == null || authObjectId.isNotEmpty() }),
                ValidationRule("authServiceConfig", "- auth service and auth object ID must be configured if admin listener is configured", { adminListener == null || authServiceConfig != null && authObjectId != null })
        )
) {

    // Each listener, shell and version-check default is validated against the context as soon as
    // it is built.
    companion object Defaults {
        const val checkRevocation = false

        /**
         * With enmListener unset, instantiate falls back to this socket config on port 5050.
         */
        fun enmListener(context: ConfigContext) = UserSocketConfig(port = 5050).apply { validate(context = context) }

        fun adminListener(context: ConfigContext) = UserSocketConfig(port = 5053).apply { validate(context = context) }

        /**
         * There is no default signer, so an unset localSigner stays null at runtime because the
         * safe call after this result short-circuits.
         */
        fun localSigner(context: ConfigContext): UserLocalSignerConfig? = null

        fun versionInfoValidation(context: ConfigContext) = UserVersionInfoValidationConfig().apply { validate(context = context) }

        fun shell(context: ConfigContext) = UserShellConfig().apply { validate(context = context) }
    }

    // Sub-configs that are set go through toRuntimeConfig. When versionInfoValidation and
    // enmListener are absent, they fall back to the Defaults values via toDefaultRuntimeConfig. A
    // missing identityManager or revocation becomes NullRuntimeRemoteENMServiceConfig rather than
    // null. A missing shell, adminListener or authServiceConfig stays null. Each SorD takes the
    // set value and a default, so crlIssuer = null resolves to "DOORMAN" and checkRevocation =
    // null resolves to false. Plain values are wrapped with PrimWrapper.setTo.
    override fun instantiate(context: ConfigContext): RuntimeNetworkMapConfig {
        return InstantiatedRuntimeNetworkMapConfig(
                userConfig = this,
                address = PrimWrapper.setTo(address),
                pollingInterval = PrimWrapper.setTo(pollingInterval),
                database = database.toRuntimeConfig(context),
                shell = shell?.toRuntimeConfig(context),
                versionInfoValidation = versionInfoValidation?.toRuntimeConfig(context) ?: Defaults.versionInfoValidation(context).toDefaultRuntimeConfig(context),
                localSigner = localSigner?.toRuntimeConfig(context) ?: Defaults.localSigner(context)?.toDefaultRuntimeConfig(context),
                enmListener = enmListener?.toRuntimeConfig(context) ?: Defaults.enmListener(context).toDefaultRuntimeConfig(context),
                adminListener = adminListener?.toRuntimeConfig(context),
                checkRevocation = SorD(checkRevocation, false),
                identityManager = identityManager?.toRuntimeConfig(context) ?: NullRuntimeRemoteENMServiceConfig,
                revocation = revocation?.toRuntimeConfig(context) ?: NullRuntimeRemoteENMServiceConfig,
                crlIssuer = SorD(crlIssuer, "DOORMAN"),
                authServiceConfig = authServiceConfig?.toRuntimeConfig(context),
                authObjectId = PrimWrapper.setTo(authObjectId),
                fallbackVerificationCertificateChainHash = PrimWrapper.setTo(fallbackVerificationCertificateChainHash))
    }
}
