/*
 * Carries optional file paths, a password and a certificate alias for advertising a network
 * parameters update.
 */
package com.r3.enm.services.networkmap

import java.nio.file.Path

data class AdvertiseParametersUpdateProperties(val networkParametersFile: Path?,
                                               val networkRootTrustStoreFile: Path?,
                                               val networkTrustStorePassword: String?,
                                               var networkRootCertificateAlias: String?) {
    companion object {
        /**
         * One shared instance with every field null; because the alias is a var, a change to it is
         * seen by every user.
         */
        val default = AdvertiseParametersUpdateProperties(null, null, null, null)
    }
}
