package com.r3.enm.nsconfig.user.signingservice

import com.r3.enm.nsconfig.CustomConfigParser
import com.r3.enm.nsconfig.RuntimeConfigInstantiable
import com.r3.enm.nsconfig.ValidationRule
import com.r3.enm.nsconfig.runtime.RuntimeConfig

/**
 * The parser reads "type" first and picks the concrete subclass, so every subclass config must
 * carry that key.
 */
@CustomConfigParser(UserSigningKeyConfigParser::class)
abstract class UserSigningKeyConfig<out T: RuntimeConfig>(
        open val alias: String,
        open val type: KeyType,
        userValidationRules: Set<ValidationRule>,
        runtimeValidationRules: Set<ValidationRule>
) : RuntimeConfigInstantiable<T>(userValidationRules + ValidationRule("alias", "alias cannot be empty") {
    !alias.isBlank()
}, runtimeValidationRules) {

    /**
     * Returns true if user input is required to instantiate the config. i.e. the username and passwords are not known
     * in advance.
     */
    abstract fun requiresUserInput(): Boolean

    /**
     * Returns true if one should not look for a certificate store in the signing key config, i.e. a global
     * certificate store is to be used.
     */
    abstract fun requiresGlobalCertificateStore() : Boolean
}
