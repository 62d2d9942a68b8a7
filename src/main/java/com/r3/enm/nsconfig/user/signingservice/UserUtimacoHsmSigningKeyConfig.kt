package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.common.UserUtimacoKeyFileCredentialsConfig
import com.r3.enm.nsconfig.common.UserUtimacoPasswordCredentialsConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.SorD
import com.r3.enm.nsconfig.runtime.signingservice.InstantiatedRuntimeUtimacoHsmSigningKeyConfig

/**
 * The utimaco signing key config provided by the user, before being resolved.
 *
 * @property alias alias of this signing key - used to reference this key from [UserNetworkParametersConfig].
 * @property group the Utimaco HSM key group where the key will be stored or retrieved
 * @property specifier The specifier is a hexadecimal value which by default should be set to 0001
 * @property keyStore credentials to access the Utimaco HSM
 * @property authThreshold number of credentials required to access signing key (set according to config in HSM)
 * @property certificateStore If not present, will fall back to the global certificate store
 */
data class UserUtimacoHsmSigningKeyConfig(
	override val alias: String,
	val keyStore: UserUtimacoHsmKeyStoreConfig,
	val group: String,
	val specifier: Int,
	val authThreshold: Int?,
	val certificateStore: UserLocalKeyStoreConfig? = null
) : UserSigningKeyConfig<InstantiatedRuntimeUtimacoHsmSigningKeyConfig>(
	alias,
	KeyType.UTIMACO_HSM,
	setOf(),
	setOf()
) {
	/**
	 * Fallbacks used by instantiate: an omitted authThreshold becomes 1, and an omitted
	 * certificateStore stays null.
	 */
	companion object Defaults {
		const val authThreshold = 1
		fun certificateStore(): UserLocalKeyStoreConfig? = null
	}

	/**
	 * With no certificateStore, Defaults.certificateStore() is null, so the runtime store is null
	 * and requiresGlobalCertificateStore reports true.
	 */
	override fun instantiate(context: ConfigContext): InstantiatedRuntimeUtimacoHsmSigningKeyConfig {
		return InstantiatedRuntimeUtimacoHsmSigningKeyConfig(
			this,
			PrimWrapper.setTo(alias),
			keyStore.toRuntimeConfig(context),
			PrimWrapper.setTo(group),
			PrimWrapper.setTo(specifier),
			SorD(authThreshold, Defaults.authThreshold),
			certificateStore?.let {
				it.toRuntimeConfig(context)
			} ?: Defaults.certificateStore()?.toDefaultRuntimeConfig(context)
		)
	}

	/**
	 * Whether user input is needed after instantiation of defaults (not necessarily after the resolution step).
	 * As an example: if this is true, then a password is needed to access this configuration.
	 */
	override fun requiresUserInput() = keyStore.users.any {
		// One incomplete credential makes the whole key need user input; an empty users list needs
		// none.
		when (it) {
			is UserUtimacoPasswordCredentialsConfig -> {
				it.username == null || it.password == null
			}
			is UserUtimacoKeyFileCredentialsConfig -> {
				it.password == null
			}
			else -> {
				true // Unknown credential type, require user input, just to be safe.
			}
		}
	}

	/**
	 * True only when the user gave no certificateStore, since the default also yields none.
	 */
	override fun requiresGlobalCertificateStore(): Boolean = certificateStore == null
}
