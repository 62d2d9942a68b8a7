/*
 * Drives the default signers for certificate requests, revocation lists, network parameters and
 * network maps. Each signer is given an in-memory repository that returns fixed input and records
 * what the signer persists. All signing goes through a `LocalSigner` that reads a doorman CA key
 * from a key store file; the doorman certificate is issued by a self-signed root. Each test checks
 * the persisted output against that CA with the standard JCA and BouncyCastle APIs.
 */
package com.r3.corda.networkmanage.common.signer

import com.r3.corda.networkmanage.common.signer.crl.DefaultCertificateRevocationListSigner
import com.r3.corda.networkmanage.common.signer.csr.DefaultCertificateSigningRequestSigner
import com.r3.corda.networkmanage.common.signer.networkmap.DefaultNetworkMapSigner
import com.r3.corda.networkmanage.common.signer.networkparameters.DefaultNetworkParametersSigner
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateSigningRequest
import com.r3.enm.model.RequestTimestamp
import com.r3.enm.nsrepository.CertificateRevocationListRepository
import com.r3.enm.nsrepository.CertificateSigningRequestRepository
import com.r3.enm.nsrepository.NetworkMapRepository
import com.r3.enm.servicesapi.networkmap.payload.NetworkMapsData
import com.r3.enm.servicesapi.networkmap.payload.UnsignedNetworkParametersData
import com.r3.enm.testing.testCrr
import net.corda.core.crypto.Crypto
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.internal.CertRole
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.internal.hash
import net.corda.core.node.NetworkParameters
import net.corda.core.serialization.serialize
import net.corda.nodeapi.internal.crypto.CertificateType
import net.corda.nodeapi.internal.crypto.X509KeyStore
import net.corda.nodeapi.internal.crypto.X509Utilities
import net.corda.nodeapi.internal.network.NetworkMap
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter
import org.bouncycastle.cert.X509v2CRLBuilder
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.math.BigInteger
import java.net.URL
import java.nio.file.Path
import java.security.cert.CertPath
import java.security.cert.CertPathValidator
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509CRL
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.util.Date
import javax.security.auth.x500.X500Principal

class DefaultSignersTest {
    private val ctx = LoggingContext("signers-test")

    /** A root CA and a doorman CA under it, the doorman's key in a key store file, and a local signer over it. */
    private class Ca(dir: Path, ctx: LoggingContext) {
        // The root key is kept so that it can sign the doorman certificate.
        val rootKey = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
        val root = X509Utilities.createSelfSignedCACertificate(X500Principal("CN=Root, O=Test, L=London, C=GB"), rootKey)
        val doormanKey = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
        // The doorman certificate is an intermediate CA issued under the root's subject and signed
        // with the root's private key. Its ten-day validity window is computed against the root
        // certificate.
        val doorman: X509Certificate = X509Utilities.createCertificate(CertificateType.INTERMEDIATE_CA, root.subjectX500Principal, root.publicKey,
                JcaContentSignerBuilder("SHA256withECDSA").build(rootKey.private), X500Principal("CN=Doorman, O=Test, L=London, C=GB"),
                doormanKey.public, X509Utilities.getCertificateValidityWindow(Duration.ZERO, Duration.ofDays(10), root))
        // The field is assigned in `init`, once the key store file exists.
        val signer: LocalSigner

        init {
            val path = dir.resolve("ca.jks")
            // The chain is stored leaf first as `[doorman, root]`. The CSR test expects that order
            // after the node certificate in an issued path.
            X509KeyStore.fromFile(path, "storepass", createNew = true).update {
                setPrivateKey("doorman", doormanKey.private, listOf(doorman, root), "keypass")
            }
            // Store and key passwords differ, so each must go in its own argument for the key to
            // load.
            signer = LocalSigner(path, "storepass", "doorman", "keypass", ctx)
        }
    }

    @Test
    fun `a node's CSR is signed into a certificate that chains to the CA with the requested name and role`(@TempDir dir: Path) {
        val ca = Ca(dir, ctx)
        val name = CordaX500Name("Node", "London", "GB")
        val nodeKey = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
        // A non-critical extension carrying the requested `SERVICE_IDENTITY` role, which the
        // issued certificate must keep.
        val roleExtension = Extensions(Extension(CertRole.OID, false, CertRole.SERVICE_IDENTITY.toASN1Primitive().encoded))
        // The role travels inside the PKCS#10 request as an extension-request attribute, and the
        // request is signed with the node's own key.
        val pkcs10 = JcaPKCS10CertificationRequestBuilder(name.x500Principal, nodeKey.public)
                .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, roleExtension)
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(nodeKey.private))
        // The id `r1` must match the key in the map passed to `signRequests`.
        val csr = CertificateSigningRequest("r1", name, nodeKey.public.hash, pkcs10, null, null, null, RequestTimestamp(Instant.now(), null, null))
        // Stays null unless the signer persists a certificate path through the repository.
        var issued: CertPath? = null
        val repository = object : CertificateSigningRequestRepository {
            // Every call returns the one CSR as approved, whatever token is passed.
            override fun retrieveApprovedRequests(authenticationToken: String?) = setOf(csr)
            override fun putCertificatePath(requestId: String, certPath: CertPath, signedBy: String, authenticationToken: String?) { issued = certPath }
            override fun close() = Unit
        }

        // The repository comes from a supplier lambda. The CRL URL is passed as a fixed value, and
        // five days is given as a duration. Signing is triggered directly with the one request.
        DefaultCertificateSigningRequestSigner({ repository }, URL("http://localhost/crl"), null, Duration.ofDays(5), ca.signer, ctx).signRequests(mapOf("r1" to csr))

        // `!!` throws here if the signer never stored a path.
        val path = issued!!
        val certificate = path.certificates[0] as X509Certificate
        // The expected path is the node certificate followed by the doorman and root certificates,
        // three in all.
        assertEquals(listOf(ca.doorman, ca.root), path.certificates.drop(1))
        assertEquals(name, CordaX500Name.build(certificate.subjectX500Principal))
        assertEquals(CertRole.SERVICE_IDENTITY, CertRole.extract(certificate))
        // PKIX validation is anchored at the root. Revocation checking is off because nothing
        // serves the CRL URL written into the certificate.
        CertPathValidator.getInstance("PKIX").validate(path, PKIXParameters(setOf(TrustAnchor(ca.root, null))).apply { isRevocationEnabled = false })
    }

    @Test
    fun `a CRL is signed from the previous CRL and the approved revocation requests`(@TempDir dir: Path) {
        val ca = Ca(dir, ctx)
        // The previous CRL is issued in the doorman's name, signed with its key, and revokes
        // serial 5, so the test can see whether earlier entries are carried into the new list.
        val previous: X509CRL = JcaX509CRLConverter().getCRL(X509v2CRLBuilder(X500Name.getInstance(ca.doorman.subjectX500Principal.encoded), Date())
                .addCRLEntry(BigInteger.valueOf(5), Date(), 1).build(JcaContentSignerBuilder("SHA256withECDSA").build(ca.doormanKey.private)))
        // Holds the CRL and request ids the signer saved, as a pair that can be compared in one
        // step.
        var saved: Pair<X509CRL, Set<String>>? = null
        val repository = object : CertificateRevocationListRepository {
            // The repository always hands back the previous CRL built above.
            override fun getCertificateRevocationList(authenticationToken: String?) = previous
            override fun saveCertificateRevocationList(crl: X509CRL, issuer: String?, signedBy: String, revokedAt: Instant, revokedRequests: Set<String>, authenticationToken: String?) {
                saved = crl to revokedRequests
            }
            override fun close() = Unit
        }
        // The revocation request comes from the `testCrr` helper, and its serial and request id
        // are read back below.
        val crr = testCrr(CordaX500Name("Node", "London", "GB"))

        // The previous CRL is also passed in directly, and the new list is built from it plus the
        // one request.
        val crl = DefaultCertificateRevocationListSigner({ repository }, Duration.ofDays(1), URL("http://localhost/crl"), ca.signer, ctx)
                .createSignedCRL(setOf(crr), previous)

        // `verify` throws unless the new CRL was signed with the doorman's key.
        crl.verify(ca.doorman.publicKey)
        // The serial from the previous CRL must still be listed.
        assertNotNull(crl.getRevokedCertificate(BigInteger.valueOf(5)))
        assertNotNull(crl.getRevokedCertificate(crr.certificateSerialNumber))
        // `X509CRL.equals` compares encoded forms, so this proves the saved CRL is the returned
        // one and that only this request's id was recorded.
        assertEquals(crl to setOf(crr.requestId), saved)
    }

    @Test
    fun `network parameters and a network map are signed and verify against the signing certificate`(@TempDir dir: Path) {
        val ca = Ca(dir, ctx)
        // Network parameters with no notaries, no whitelisted contracts and no package owners.
        val parameters = NetworkParameters(4, emptyList(), 10_000_000, 10_000_000, Instant.ofEpochMilli(1000), 1, emptyMap(), Duration.ofDays(30), emptyMap())
        // A map with no node entries that refers to the parameters by the hash of their serialized
        // form.
        val map = NetworkMap(emptyList(), parameters.serialize().hash, null)
        var savedParameters: DigitalSignatureWithCert? = null
        var savedMap: SignedDataWithCert<NetworkMap>? = null
        val repository = object : NetworkMapRepository {
            // The repository interface requires a logging context, so the test's own is exposed.
            override val ctx = this@DefaultSignersTest.ctx
            override fun saveNewNetworkMap(networkId: String?, signedNetworkMap: SignedDataWithCert<NetworkMap>, authenticationToken: String?) { savedMap = signedNetworkMap }
            override fun saveNetworkParameters(networkParameters: NetworkParameters, signature: DigitalSignatureWithCert?, authenticationToken: String?) { savedParameters = signature }
            // Both `getLatestUnsigned…` methods return null, because the signers are handed their
            // input directly.
            override fun getLatestUnsignedNetworkParameters(authenticationToken: String?) = null
            override fun getLatestUnsignedNetworkMap(authenticationToken: String?) = null
            override fun close() = Unit
        }

        // The unsigned parameters are wrapped with the hash of an arbitrary string, and the
        // resulting signature is captured through `saveNetworkParameters`.
        DefaultNetworkParametersSigner({ repository }, ca.signer, ctx).signAndPersist(UnsignedNetworkParametersData(parameters, SecureHash.sha256("p").toString(), null))
        // The map comes with an empty map of other entries, and the signed result is captured
        // through `saveNewNetworkMap`.
        DefaultNetworkMapSigner({ repository }, ca.signer, ctx).signAndPersist(NetworkMapsData(map, emptyMap()))

        // Verification re-serializes the parameters and throws if the signature does not cover
        // exactly those bytes.
        savedParameters!!.verify(parameters.serialize().bytes)
        assertEquals(ca.doorman, savedParameters!!.by)
        // `verified()` checks the signature before it deserializes, so equality here also proves
        // the signature is valid.
        assertEquals(map, savedMap!!.verified())
        assertEquals(ca.doorman, savedMap!!.sig.by)
    }
}
