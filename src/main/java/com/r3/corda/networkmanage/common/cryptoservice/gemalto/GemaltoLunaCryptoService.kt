/*
 * Adapts the JCA crypto service to a Luna key store and tracks the key-store strings that have
 * logged in. authenticate may reinitialise the Luna slot manager, then loads the key store and
 * records it. isAuthenticated needs both a Luna login and at least one recorded entry. Key
 * generation and certificate updates go through the superclass, then store and reload the key
 * store. logOut clears both, so authenticate must run again.
 */
package com.r3.corda.networkmanage.common.cryptoservice.gemalto

import com.r3.corda.networkmanage.common.cryptoservice.JCACryptoService
import com.r3.corda.networkmanage.common.cryptoservice.authentication.GemaltoAuthenticationCredentials
import com.r3.corda.networkmanage.common.cryptoservice.authentication.GemaltoKeyStoreCredentials
import com.r3.corda.networkmanage.common.cryptoservice.keygeneration.GemaltoLunaKeyConfig
import com.safenetinc.luna.LunaSlotManager
import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.Provider
import java.security.ProviderException
import java.security.PublicKey
import java.security.cert.X509Certificate

class GemaltoLunaCryptoService(keyStore: KeyStore, provider: Provider) : JCACryptoService<GemaltoAuthenticationCredentials,GemaltoLunaKeyConfig>(keyStore,provider) {
    companion object {
        const val KEYSTORE_TYPE = "Luna"
    }
    /**
     * Kept in call order with repeats, so authenticating twice with one key store lists it twice.
     */
    private val _authenticatedUsers: MutableList<String> = mutableListOf()


    override fun generateAndStoreKeyPair(keyConfig: GemaltoLunaKeyConfig): PublicKey {
        // Only alias and curve reach the superclass; other fields of keyConfig are not used here.
        val result = super.generateAndStoreKeyPair(keyConfig.alias, keyConfig.curve)
        keyStore.store(null, null)
        // Persist the key store, then reload it.
        keyStore.load(null, null)
        return result
    }

    override fun updateCertificate(keyConfig: GemaltoLunaKeyConfig, certificateChain: List<X509Certificate>) {
        // Only the first certificate of the chain is stored; an empty list makes first() throw
        // NoSuchElementException.
        super.updateCertificate(keyConfig.alias,certificateChain.first())
        keyStore.store(null, null)
        // Persist the key store, then reload it.
        keyStore.load(null, null)
    }

    override fun authenticate(credentials: GemaltoAuthenticationCredentials) {
        // Skips reinitialising when a session already exists, so a later authenticate call keeps
        // the current login.
        if(!isAuthenticated()) {
            LunaSlotManager.getInstance().reinitialize(true)
        }

        // Other credential types only trigger the reinitialise step: nothing is loaded and no user
        // is recorded.
        if(credentials is GemaltoKeyStoreCredentials){
            keyStore.load(ByteArrayInputStream(credentials.keyStore.toByteArray()), credentials.password.toCharArray())
            _authenticatedUsers += credentials.keyStore
        }
    }

    override fun isAuthenticated(): Boolean {
        return try {
            val result = LunaSlotManager.getInstance().isLoggedIn && _authenticatedUsers.isNotEmpty()
            ctx.ops.debug{"CryptoService client is authenticated"}
            result
        } catch (e: ProviderException) {
            ctx.ops.debug{"CryptoService client is not authenticated\n$e"}
            false
        }
    }

    override fun getAuthenticatedUsers(): List<String> {
        // Returns a copy, so callers cannot change the recorded list.
        return _authenticatedUsers.toList()
    }

    override fun logOut() {
        LunaSlotManager.getInstance().logout()
        _authenticatedUsers.clear()
    }



}
