/*
 * Picocli option holder for commands that inspect a keystore: both the path and the password are
 * marked required, so parsing rejects input that lacks either of them.
 */
package com.r3.corda.networkmanage.common.utils

import java.nio.file.Path

import picocli.CommandLine.Command
import picocli.CommandLine.Option

@Command
class KeystoreFilePathArgsParser {
    @Option(names = ["--keystore"], required = true, paramLabel = "KEYSTORE_FILE", description = ["Path to the keystore to be inspected."])
    lateinit var keystoreFile: Path
    @Option(names = ["--password"], required = true, paramLabel = "PASSWORD", description = ["Keystore password."])
    lateinit var password: String
}
