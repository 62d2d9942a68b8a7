package com.r3.libs.obfuscator

/**
 * Thrown when no passphrase is given and no non-loopback network interface has a hardware address
 * to fall back to.
 */
class MissingHardwareAddressException : RuntimeException("No hardware address found to derive the obfuscation passphrase from")
