@file:JvmName("CLIUtilsForms")

package com.r3.corda.networkmanage.common.utils

import com.r3.libs.obfuscator.ObfuscationOptions

/** The extension form of [commandLineRunExitOnError]. */
inline fun <reified R : Runnable> R.commandLineRunExitOnError(vararg args: String) = commandLineRunExitOnError(this, *args)

/** The call form of [getObfuscationOptionsIfDefined]. */
fun getObfuscationOptionsIfDefined(options: ObfuscationOptions?): ObfuscationOptions? = options.getObfuscationOptionsIfDefined()

/** The property form of [getObfuscationOptionsIfDefined]. */
val ObfuscationOptions?.obfuscationOptionsIfDefined: ObfuscationOptions?
    @JvmName("obfuscationOptionsIfDefinedProperty") get() = getObfuscationOptionsIfDefined()
