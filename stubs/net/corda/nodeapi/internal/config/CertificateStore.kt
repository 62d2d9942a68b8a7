// Stand-in for the ledger platform's net.corda.nodeapi.internal.config API: a key store together
// with its store and entry passwords.
package net.corda.nodeapi.internal.config

import net.corda.nodeapi.internal.crypto.X509KeyStore

interface CertificateStore {
    val value: X509KeyStore
    val password: String
    val entryPassword: String

    companion object {
        @JvmStatic
        fun of(store: X509KeyStore, password: String, entryPassword: String): CertificateStore = DelegatingCertificateStore(store, password, entryPassword)
    }

    /** Runs [action] on the store without saving. */
    fun <RESULT> query(action: X509KeyStore.() -> RESULT): RESULT = value.action()

    /** Runs [action] on the store, then saves it to its file. */
    fun update(action: X509KeyStore.() -> Unit) = value.update(action)

    operator fun contains(alias: String): Boolean = alias in value
}

private class DelegatingCertificateStore(override val value: X509KeyStore, override val password: String, override val entryPassword: String) : CertificateStore
