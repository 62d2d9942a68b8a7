/*
 * Grouping base for key vault credential configs, adding no members of its own.
 */
package com.r3.enm.nsconfig.common

abstract class RuntimeAzureKeyVaultCrendentialsConfig : RuntimeCredentialsConfig()
