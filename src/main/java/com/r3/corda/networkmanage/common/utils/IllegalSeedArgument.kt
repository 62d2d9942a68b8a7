/*
 * Exception for a seed argument given when it is not allowed; if the caller passes no message, a
 * fixed default explanation is used.
 */
package com.r3.corda.networkmanage.common.utils

class IllegalSeedArgument(message: String? = null) : IllegalCommandLineArgument(
        message ?: "A seed should only be specified for an obfuscated config file only. Check if the -o flag should be set or remove the seed argument.")
