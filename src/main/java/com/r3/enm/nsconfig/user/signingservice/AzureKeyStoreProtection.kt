/*
 * Enumerates the two protection levels, software or hardware, for Azure key stores.
 */
package com.r3.enm.nsconfig.user.signingservice

enum class AzureKeyStoreProtection {
    SOFTWARE, HARDWARE
}
