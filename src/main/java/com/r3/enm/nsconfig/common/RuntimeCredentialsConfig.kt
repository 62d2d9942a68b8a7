/*
 * Common parent of the credentials configs, a RuntimeConfig that adds no members.
 */
package com.r3.enm.nsconfig.common

import com.r3.enm.nsconfig.runtime.RuntimeConfig

abstract class RuntimeCredentialsConfig : RuntimeConfig()
