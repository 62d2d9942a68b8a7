package com.r3.corda.networkmanage.common.utils

import com.r3.enm.logging.LoggingContext
import net.corda.core.internal.CertRole
import net.corda.nodeapi.internal.crypto.X509KeyStore
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import java.security.cert.X509Certificate

/**
 * The certificate chain of [keyAlias], leaf first, completed up to its root from the other
 * certificates of the same key store when the stored chain is partial.
 */
fun buildCertChainForLocal(keyAlias: String, keyStore: X509KeyStore, ctx: LoggingContext): List<X509Certificate> {
    val stored = keyStore.getCertificateChain(keyAlias)
    require(stored.isNotEmpty()) { "No certificate for alias $keyAlias in the key store" }
    val chain = stored.dropLast(1) + stored.last().buildRemainingCertChain(listOf(keyStore))
    if (chain.size > stored.size) ctx.ops.info("Completed the certificate chain of $keyAlias from the key store")
    return chain
}

/**
 * This certificate followed by its issuers, as found in [stores], up to a self-signed root or the
 * last issuer they hold.
 */
fun X509Certificate.buildRemainingCertChain(stores: List<X509KeyStore>): List<X509Certificate> {
    val candidates = stores.flatMap { store -> store.aliases().asSequence().toList().flatMap { store.internal.getCertificateChain(it)?.toList() ?: listOfNotNull(store.internal.getCertificate(it)) } }
            .filterIsInstance<X509Certificate>().distinct()
    val chain = mutableListOf(this)
    while (chain.last().issuerX500Principal != chain.last().subjectX500Principal) {
        val current = chain.last()
        val issuer = candidates.firstOrNull { it.subjectX500Principal == current.issuerX500Principal && it !in chain &&
                runCatching { current.verify(it.publicKey) }.isSuccess } ?: break
        chain += issuer
    }
    return chain
}

/**
 * The role the request asks its certificate for, from the role extension among its requested
 * extensions; a node CA when it asks for none.
 */
fun PKCS10CertificationRequest.getCertRole(): CertRole {
    val extensions = getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest).firstOrNull()
            ?.attrValues?.getObjectAt(0)?.let { Extensions.getInstance(it) }
    return extensions?.getExtension(CertRole.OID)?.let { CertRole.getInstance(it.parsedValue) } ?: CertRole.NODE_CA
}
