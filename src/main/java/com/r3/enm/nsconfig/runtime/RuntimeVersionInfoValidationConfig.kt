package com.r3.enm.nsconfig.runtime

/*
 * Runtime config for version info validation
 */
abstract class RuntimeVersionInfoValidationConfig(
        val newPKIOnly: AbstractPrimWrapper<Boolean>,
        val minimumPlatformVersion: AbstractPrimWrapper<Int>
): RuntimeConfig()
