/*
 * Describes a user-supplied signing key held in Amazon CloudHSM and builds its runtime form.
 * instantiate converts the alias, the CloudHSM principal credentials and the mandatory local
 * certificate store through the same context. The other two methods tell the caller whether a
 * password must still be supplied and that no global certificate store is needed.
 */
package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.common.RuntimeAmazonCloudHsmCredentialsConfig
import com.r3.enm.nsconfig.common.UserAmazonCloudHsmPrincipalCredentialsConfig
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.RuntimeLocalKeyStoreConfig
import com.r3.enm.nsconfig.runtime.signingservice.InstantiatedRuntimeCloudHsmSigningKeyConfig

data class UserCloudHsmSigningKeyConfig(
        override val alias: String,
        val credentialsAmazon: UserAmazonCloudHsmPrincipalCredentialsConfig,
        val localCertificateStore: UserLocalKeyStoreConfig )
    : UserSigningKeyConfig<InstantiatedRuntimeCloudHsmSigningKeyConfig>(alias, KeyType.AMAZON_CLOUD_HSM, emptySet(), emptySet()) {
    /**
     * The local certificate store is always converted here because this key type has no optional
     * store.
     */
    override fun instantiate(context: ConfigContext): InstantiatedRuntimeCloudHsmSigningKeyConfig {
        return InstantiatedRuntimeCloudHsmSigningKeyConfig(
                this,
                PrimWrapper.setTo(alias),
                credentialsAmazon.toRuntimeConfig(context),
                localCertificateStore.toRuntimeConfig(context))
    }

    /**
     * True when the credentials carry an empty password, which means the password has to be asked
     * for at run time.
     */
    override fun requiresUserInput(): Boolean {
        return credentialsAmazon.password.isEmpty()
    }
    override fun requiresGlobalCertificateStore(): Boolean {
        return false
    }
}
