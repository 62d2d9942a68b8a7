/*
 * Grouping base for Gemalto credential configs, adding no members of its own.
 */
package com.r3.enm.nsconfig.common

abstract class RuntimeGemaltoCrendentialsConfig : RuntimeCredentialsConfig()
