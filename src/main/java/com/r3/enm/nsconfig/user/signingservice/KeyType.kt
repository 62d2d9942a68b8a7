/*
 * Enumerates the six key backends a signing key config can declare.
 */
package com.r3.enm.nsconfig.user.signingservice

enum class KeyType {
    LOCAL, UTIMACO_HSM, GEMALTO_HSM, SECUROSYS_HSM, AZURE_KEY_VAULT_HSM, AMAZON_CLOUD_HSM
}
