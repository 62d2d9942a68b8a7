/*
 * Maps a runtime Cloud HSM config to credentials holding user name, password and partition, copied
 * from each field's data. Only the principal config subtype is handled; other subtypes raise
 * AuthenticationException. Interactive creation always throws, so fromUserInput returns null.
 */
package com.r3.corda.networkmanage.common.cryptoservice.authentication

import com.r3.corda.networkmanage.common.Renderer
import com.r3.corda.networkmanage.common.signer.AuthenticationException
import com.r3.enm.nsconfig.common.RuntimeAmazonCloudHsmCredentialsConfig
import com.r3.enm.nsconfig.common.RuntimeAmazonCloudHsmPrincipalCredentialsConfig

class CloudHsmCredentialsTransformer : CredentialsTransformer<RuntimeAmazonCloudHsmCredentialsConfig, CloudHsmPasswordCredentials>() {

    override fun transform(config: RuntimeAmazonCloudHsmCredentialsConfig, renderer: Renderer): CloudHsmPasswordCredentials {
        // Nothing here goes through getProperty, so no value is prompted for, blank values pass
        // through unchanged and the renderer is unused.
        return when (config) {
            is RuntimeAmazonCloudHsmPrincipalCredentialsConfig -> CloudHsmPasswordCredentials(config.userName.data, config.password.data, config.partition.data)
            else -> throw AuthenticationException("Unknown authentication type")
        }
    }

    /**
     * Always throws [AuthenticationException], as no Cloud HSM authentication method can be created from user input.
     *
     * @param renderer Context aware [Renderer] class.
     */
    override fun interactivelyGetCredentials(renderer: Renderer): CloudHsmPasswordCredentials {
        throw AuthenticationException("Currently no Cloud Hsm authentication methods that can be created from user input")
    }
}
