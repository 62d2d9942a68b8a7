package com.r3.corda.networkmanage.common.utils

import com.r3.corda.networkmanage.common.signer.Signer
import net.corda.core.crypto.Crypto
import net.corda.nodeapi.internal.crypto.x509
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.operator.ContentSigner
import java.io.ByteArrayOutputStream
import java.io.OutputStream

/**
 * Signs what is written to it with the authenticated signer, under the signature algorithm of the
 * signer's key.
 */
class CrlContentSigner(private val signer: Signer.AuthenticatedSigner) : ContentSigner {
    private val buffer = ByteArrayOutputStream()

    override fun getAlgorithmIdentifier(): AlgorithmIdentifier =
            Crypto.findSignatureScheme(signer.cryptoService.getCertificate(signer.keyAlias).x509.publicKey).signatureOID

    override fun getOutputStream(): OutputStream = buffer

    override fun getSignature(): ByteArray = signer.signBytes(buffer.toByteArray()).bytes
}
