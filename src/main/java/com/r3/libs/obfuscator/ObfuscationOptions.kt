package com.r3.libs.obfuscator

import java.net.NetworkInterface
import java.util.Collections
import picocli.CommandLine

/**
 * A class to manage the options used to derive the key material for obfuscation
 */
class ObfuscationOptions {

    /**
     * The passphrase used in the key derivation function when generating an AES key
     *
     * If not specified it will default to the environment variable CONFIG_OBFUSCATION_PASSPHRASE.
     * If that environment variable is not set, it will default to the legacy passphrase parsed as a
     * MAC address, and otherwise to the MAC address of the environment. If no MAC address is found
     * an MissingHardwareAddressException will be thrown.
     *
     * @see MissingHardwareAddressException
     */
    @CommandLine.Option(
        names = ["--config-obfuscation-passphrase"],
        description = ["The passphrase used in the key derivation function when generating an AES key"],
        arity = "0..1",
        interactive = true
    )
    var cliPassphrase: String? = null

    /**
     * The seed used in the key derivation function to create a salt
     *
     * If not specified it will default to the environment variable CONFIG_OBFUSCATION_SEED.
     * If that environment variable is not set, it will default to the legacy seed parsed as a
     * MAC address, and otherwise to a constant.
     */
    @CommandLine.Option(
        names = ["--config-obfuscation-seed"],
        description = ["The seed used in the key derivation function to create a salt"],
        arity = "0..1",
        interactive = true
    )
    var cliSeed: String? = null

    /**
     * Legacy passphrase, only used when the newer options are not set
     */
    private var legacyPassphrase: String? = null

    /**
     * Legacy seed, only used when the newer options are not set
     */
    private var legacySeed: String? = null

    /**
     * Pass in old options for backwards compatibility, these defer to new option
     */
    fun withLegacyOptions(passphrase: String?, seed: String?): ObfuscationOptions {
        // Never overrides a CLI or environment value, which are checked first.
        legacyPassphrase = passphrase
        legacySeed = seed
        return this
    }

    /**
     * The byte array passphrase that will be used
     */
    val passphrase: ByteArray by lazy { calculatePassphrase() }

    /**
     * The byte array seed that will be used
     */
    val seed: ByteArray by lazy { calculateSeed() }

    /**
     * Determine the passphrase that will be used
     * @see cliPassphrase for rules
     */
    private fun calculatePassphrase(): ByteArray {
        // Every getter call happens at the first read of passphrase, so setEnvVarFunc and
        // withLegacyOptions must run before that read; later changes are ignored.
        val passEnvVar = getEnv(ENV_VAR_PW)
        return when {
            // An empty value counts as unset and falls through to the next source; text is encoded
            // as UTF-8.
            !cliPassphrase.isNullOrEmpty() -> cliPassphrase!!.toByteArray()
            !passEnvVar.isNullOrEmpty() -> passEnvVar.toByteArray()
            // Colon-separated hex, so "0a:ff" gives bytes [10, -1].
            !legacyPassphrase.isNullOrEmpty() -> legacyPassphrase!!.toMACAddressByteArray()
            else -> getPrimaryHardwareAddress()
        }
    }

    /**
     * Determine the seed that will be used
     * @see cliSeed for rules
     */
    private fun calculateSeed(): ByteArray {
        val seedEnvVar = getEnv(ENV_VAR_SEED)
        return when {
            !cliSeed.isNullOrEmpty() -> cliSeed!!.toByteArray()
            !seedEnvVar.isNullOrEmpty() -> seedEnvVar.toByteArray()
            !legacySeed.isNullOrEmpty() -> legacySeed!!.toMACAddressByteArray()
            else -> DEFAULT_SEED
        }
    }

    /**
     * Get the hardware address of the primary interface
     *
     * @throws MissingHardwareAddressException
     */
    internal fun getPrimaryHardwareAddress(): ByteArray {
        // Prefers the first sorted interface whose name starts with lower-case 'e' or 'w', else
        // the first sorted one; an empty display name throws.
        val primaryInterface = Collections
            .list(NetworkInterface.getNetworkInterfaces())
            .filter { it.hardwareAddress != null && !it.isLoopback }
            // Non-virtual interfaces first, then by display name
            .sortedBy { Interface(it.isVirtual, it.displayName) }
            .let { interfaces ->
                // Match to either "e" (Ethernet), or "w" (WiFi), then just take 1st option
                interfaces.find { "ew".contains(it.displayName[0]) }
                    ?: interfaces.firstOrNull()
            }

        // Thrown when no non-loopback interface has a hardware address.
        return primaryInterface?.hardwareAddress ?: throw MissingHardwareAddressException()
    }

    // A structure to enable interfaces to be sorted
    internal data class Interface(val isVirtual: Boolean, val displayName: String) : Comparable<Interface> {

        override fun compareTo(other: Interface): Int =
            if (isVirtual != other.isVirtual) {
                // false sorts before true, so non-virtual interfaces come first.
                isVirtual.compareTo(other.isVirtual)
            } else {
                // Case-sensitive comparison, so upper-case names such as "Wi-Fi" sort before
                // "eth0".
                displayName.compareTo(other.displayName)
            }
    }

    // A function that provides environment variables
    private var getEnv: (String) -> String? = { k -> System.getenv(k) }
    /**
     * Set the function used to retrieve the environment variables
     */
    internal fun setEnvVarFunc(getter: (String) -> String?): ObfuscationOptions {
        getEnv = getter
        return this
    }

    /**
     * default is one shared instance, so its passphrase and seed are fixed for every caller once
     * any caller first reads them.
     */
    companion object {
        /**
         * The default obfuscation options which is anticipated to be used in most instances
         */
        val default = ObfuscationOptions()

        // Parse a MAC address in to a byte array
        internal fun String.toMACAddressByteArray() =
            this.split(':')
                // Each part is parsed as hex; values above 127 wrap to negative bytes
                .map {hex ->
                    val int = hex.toInt(16)
                    // Only the low 8 bits are kept, so "ff" gives -1 and "1ff" also gives -1; a
                    // non-hex part throws NumberFormatException.
                    int.toByte()
                }.toByteArray()

        internal const val ENV_VAR_PW = "CONFIG_OBFUSCATION_PASSPHRASE"
        internal const val ENV_VAR_SEED = "CONFIG_OBFUSCATION_SEED"

        // Seed used when no other source is set
        private val DEFAULT_SEED = byteArrayOf(0, 0, 0, 0, 0)
    }
}
