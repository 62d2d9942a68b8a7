// Stand-in for the ledger platform's net.corda.core.crypto.internal API: the shared BouncyCastle
// provider instance.
package net.corda.core.crypto.internal

import org.bouncycastle.jce.provider.BouncyCastleProvider
import java.security.Provider

/** The BouncyCastle provider used for key generation, signing and key decoding. */
val cordaBouncyCastleProvider: Provider = BouncyCastleProvider()
