package com.r3.enm.nspersistence

import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.logging.LoggingContext
import com.r3.enm.model.CertificateData
import com.r3.enm.model.CertificateRevocationRequestSubmission
import com.r3.enm.model.CertificateStatus
import com.r3.enm.model.CsrRequestType
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.user.UserENMDBConfig
import com.r3.enm.nsdefaults.IDENTITY_MANAGER_CRL_ISSUER
import com.r3.enm.nspersistence.impl.CertificateNotFoundException
import com.r3.enm.nspersistence.impl.InvalidRevocationReasonException
import com.r3.enm.nspersistence.impl.PersistentCertificateRevocationListStorage
import com.r3.enm.nspersistence.impl.PersistentCertificateRevocationRequestStorage
import com.r3.enm.nspersistence.impl.PersistentCertificateSigningRequestStorage
import com.r3.enm.workflow.api.RequestStatus
import net.corda.core.crypto.Crypto
import net.corda.core.identity.CordaX500Name
import net.corda.core.internal.hash
import net.corda.nodeapi.internal.crypto.CertificateType
import net.corda.nodeapi.internal.crypto.X509Utilities
import net.corda.nodeapi.internal.crypto.x509Certificates
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.X509v2CRLBuilder
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.math.BigInteger
import java.security.KeyPair
import java.security.PrivateKey
import java.security.cert.CRLReason
import java.security.cert.CertPath
import java.security.cert.X509CRL
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.UUID
import javax.security.auth.x500.X500Principal

class DoormanStorageTest {
    private val ctx = LoggingContext("test")
    private val database: CordaPersistence = UserENMDBConfig(driverClassName = "org.h2.Driver", url = "jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1",
            user = "sa", password = "", runMigration = true)
            .apply { validate(context = ConfigContext()) }
            .toRuntimeConfig(ConfigContext())
            .let { configureDatabase(it.toDataSourceProperties(), it, setOf(NetworkManagementSchemaServices.DoormanSchemaV1), ctx) }
    private val csrStorage: CertificateSigningRequestStorage = PersistentCertificateSigningRequestStorage(database, ctx)
    private val csrWorkflowStorage = PersistentCertificateSigningRequestWorkflowStorage(database, ctx)
    private val crrStorage: CertificateRevocationRequestStorage = PersistentCertificateRevocationRequestStorage(database, ctx)
    private val crrWorkflowStorage = PersistentCertificateRevocationRequestWorkflowStorage(database, ctx)
    private val crlStorage: CertificateRevocationListStorage = PersistentCertificateRevocationListStorage(database, IDENTITY_MANAGER_CRL_ISSUER, ctx)

    private val legalName = CordaX500Name.parse("O=Bank A, L=London, C=GB")
    private val rootKey = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
    private val rootCertificate = X509Utilities.createSelfSignedCACertificate(CordaX500Name.parse("O=Root, L=London, C=GB").x500Principal, rootKey)

    @AfterEach
    fun close() = database.close()

    private fun signer(key: PrivateKey) = JcaContentSignerBuilder("SHA256withECDSA").build(key)

    /** A node's certificate signing request for [name]. */
    private fun csr(name: CordaX500Name, keyPair: KeyPair): PKCS10CertificationRequest =
            JcaPKCS10CertificationRequestBuilder(name.x500Principal, keyPair.public).build(signer(keyPair.private))

    /** The node CA certificate the root issues for [request], with the root after it. */
    private fun issue(request: PKCS10CertificationRequest): CertPath {
        val certificate = X509Utilities.createCertificate(CertificateType.NODE_CA, rootCertificate.subjectX500Principal, rootKey.public,
                signer(rootKey.private), X500Principal(request.subject.encoded), Crypto.toSupportedPublicKey(request.subjectPublicKeyInfo),
                X509Utilities.getCertificateValidityWindow(Duration.ZERO, Duration.ofDays(1), rootCertificate))
        return X509Utilities.buildCertPath(certificate, listOf(rootCertificate))
    }

    /** A CRL of the root listing [serialNumbers]. */
    private fun crl(vararg serialNumbers: BigInteger): X509CRL {
        val now = Date()
        val builder = X509v2CRLBuilder(X500Name.getInstance(rootCertificate.subjectX500Principal.encoded), now)
        serialNumbers.forEach { builder.addCRLEntry(it, now, org.bouncycastle.asn1.x509.CRLReason.keyCompromise) }
        return JcaX509CRLConverter().getCRL(builder.build(signer(rootKey.private)))
    }

    /** What the CSR workflow stores from submission to signing; returns the request id and certificate path. */
    private fun issuedCertificate(name: CordaX500Name, keyPair: KeyPair): Pair<String, CertPath> {
        val request = csr(name, keyPair)
        val requestId = csrStorage.saveRequest(request, null, CsrRequestType.CSR)
        csrWorkflowStorage.createRequest(requestId)
        csrWorkflowStorage.changeRequestStatus(requestId, RequestStatus.APPROVED)
        csrStorage.setRequestApprovedTimestamp(requestId, Instant.now())
        val certPath = issue(request)
        csrStorage.putCertificatePath(requestId, certPath, "csr-signer")
        csrWorkflowStorage.changeRequestStatus(requestId, RequestStatus.DONE)
        return requestId to certPath
    }

    @Test
    fun `a signing request is stored, approved, given its certificate and found by id and public key hash`() {
        val keyPair = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
        val request = csr(legalName, keyPair)
        val requestId = csrStorage.saveRequest(request, "token-1", CsrRequestType.CSR)
        csrWorkflowStorage.createRequest(requestId, "token-1")

        val stored = csrStorage.getRequest(requestId)!!
        assertEquals(legalName, stored.legalName)
        assertEquals(request, stored.pkcS10CertificationRequest)
        assertEquals(keyPair.public.hash, stored.publicKeyHash)
        assertEquals("token-1", stored.submissionToken)
        assertNull(stored.certData)
        assertNull(stored.signedBy)
        assertNotNull(stored.timestamps.receivedAt)
        assertEquals(listOf(requestId), csrWorkflowStorage.getRequestsByStatus(RequestStatus.NEW).map { it.request.requestId })

        val approvedAt = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        csrWorkflowStorage.changeRequestStatus(requestId, RequestStatus.APPROVED)
        csrStorage.setRequestApprovedTimestamp(requestId, approvedAt)
        val approved = csrWorkflowStorage.getRequestsByStatus(RequestStatus.APPROVED).single().request
        assertEquals(requestId, approved.requestId)
        assertEquals(approvedAt, approved.timestamps.approvedAt)
        assertEquals(emptySet<Any>(), csrWorkflowStorage.getRequestsByStatus(RequestStatus.NEW))

        val certPath = issue(request)
        csrStorage.putCertificatePath(requestId, certPath, "csr-signer")
        csrWorkflowStorage.changeRequestStatus(requestId, RequestStatus.DONE)
        val signed = csrStorage.getRequest(requestId)!!
        assertEquals("csr-signer", signed.signedBy)
        assertEquals(CertificateData(CertificateStatus.VALID, certPath), signed.certData)
        assertNotNull(signed.timestamps.signedAt)
        assertEquals(approvedAt, signed.timestamps.approvedAt)
        assertEquals(RequestStatus.DONE, csrWorkflowStorage.getRequest(requestId)!!.status)

        assertEquals(listOf(signed), csrStorage.getRequests(keyPair.public.hash))
        assertEquals(listOf(signed), csrStorage.getRequests(legalName))
        assertEquals(listOf(signed), csrStorage.requests)
        assertEquals(certPath, csrStorage.getValidCertificatePath(keyPair.public))
        assertEquals(certPath, csrStorage.getValidCertificatePath(legalName))
        val serialNumber = certPath.x509Certificates.first().serialNumber.toString()
        assertEquals(listOf(signed), csrStorage.getValidRequests(legalName, serialNumber))
        assertEquals(emptyList<Any>(), csrStorage.getValidRequests(legalName, "1"))

        // A request gets one certificate only.
        assertThrows<IllegalArgumentException> { csrStorage.putCertificatePath(requestId, issue(request), "other-signer") }
        assertEquals(certPath, csrStorage.getValidCertificatePath(legalName))
    }

    @Test
    fun `a revocation request is stored for an issued certificate, approved and done once a CRL lists it`() {
        val keyPair = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
        val (csrId, certPath) = issuedCertificate(legalName, keyPair)
        val serialNumber = certPath.x509Certificates.first().serialNumber

        val crrId = crrStorage.saveRequest(CertificateRevocationRequestSubmission(serialNumber, null, null, CRLReason.KEY_COMPROMISE, "admin"))
        crrWorkflowStorage.createRequest(crrId)
        // The same certificate, named by its signing request id, gives back the pending request.
        assertEquals(crrId, crrStorage.saveRequest(CertificateRevocationRequestSubmission(null, csrId, null, CRLReason.SUPERSEDED, "node")))
        val stored = crrStorage.getRequest(crrId)!!
        assertEquals(legalName, stored.legalName)
        assertEquals(csrId, stored.certificateSigningRequestId)
        assertEquals(serialNumber, stored.certificateSerialNumber)
        assertEquals(CRLReason.KEY_COMPROMISE, stored.reason)
        assertEquals("admin", stored.reporter)
        assertNull(stored.timestamps.signedAt)

        val approvedAt = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        crrWorkflowStorage.changeRequestStatus(crrId, RequestStatus.APPROVED)
        crrStorage.setRequestApprovedTimestamp(crrId, approvedAt)
        val approved = crrWorkflowStorage.getRequestsByStatus(RequestStatus.APPROVED).single().request
        assertEquals(crrId, approved.requestId)
        assertEquals(approvedAt, approved.timestamps.approvedAt)

        // The signed CRL is saved under the storage's own issuer, then the request is marked done.
        val revokedAt = Instant.now().truncatedTo(ChronoUnit.MILLIS)
        val crl = crl(serialNumber)
        crlStorage.saveCertificateRevocationList(crl, null, "crl-signer", revokedAt)
        crrStorage.setRequestSignedTimestamp(crrId, revokedAt)
        crrWorkflowStorage.changeRequestStatus(crrId, RequestStatus.DONE)

        val done = crrStorage.getRequest(crrId)!!
        assertEquals(revokedAt, done.timestamps.signedAt)
        assertEquals(revokedAt, done.modifiedAt)
        assertEquals(listOf(done), crrStorage.requests)
        assertEquals(RequestStatus.DONE, crrWorkflowStorage.getRequest(crrId)!!.status)
        assertEquals(CertificateStatus.REVOKED, csrStorage.getRequest(csrId)!!.certData!!.certStatus)
        assertNull(csrStorage.getValidCertificatePath(legalName))
        assertThrows<CertificateNotFoundException> {
            crrStorage.saveRequest(CertificateRevocationRequestSubmission(serialNumber, null, null, CRLReason.KEY_COMPROMISE, "admin"))
        }

        // Each issuer has its own latest CRL.
        assertEquals(crl, crlStorage.getCertificateRevocationList(null))
        assertEquals(crl, crlStorage.getCertificateRevocationList(IDENTITY_MANAGER_CRL_ISSUER))
        assertNull(crlStorage.getCertificateRevocationList("SMR"))
        val otherIssuers = crl(BigInteger.TEN)
        crlStorage.saveCertificateRevocationList(otherIssuers, "SMR", "crl-signer", Instant.now())
        val newer = crl(serialNumber, BigInteger.TWO)
        crlStorage.saveCertificateRevocationList(newer, IDENTITY_MANAGER_CRL_ISSUER, "crl-signer", Instant.now())
        assertEquals(otherIssuers, crlStorage.getCertificateRevocationList("SMR"))
        assertEquals(newer, crlStorage.getCertificateRevocationList(null))
    }

    @Test
    fun `revocation requests for unknown certificates or with unsupported reasons are refused`() {
        val unknown = CordaX500Name.parse("O=Unknown, L=London, C=GB")
        assertThrows<CertificateNotFoundException> {
            crrStorage.saveRequest(CertificateRevocationRequestSubmission(BigInteger.TEN, null, null, CRLReason.KEY_COMPROMISE, "admin"))
        }
        assertThrows<CertificateNotFoundException> {
            crrStorage.saveRequest(CertificateRevocationRequestSubmission(null, "no-such-request", null, CRLReason.KEY_COMPROMISE, "admin"))
        }
        assertThrows<CertificateNotFoundException> {
            crrStorage.saveRequest(CertificateRevocationRequestSubmission(null, null, unknown, CRLReason.KEY_COMPROMISE, "admin"))
        }
        // A request without a certificate yet has nothing to revoke.
        val pendingId = csrStorage.saveRequest(csr(unknown, Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)), null, CsrRequestType.CSR)
        assertThrows<CertificateNotFoundException> {
            crrStorage.saveRequest(CertificateRevocationRequestSubmission(null, pendingId, null, CRLReason.KEY_COMPROMISE, "admin"))
        }

        issuedCertificate(legalName, Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256))
        assertThrows<InvalidRevocationReasonException> {
            crrStorage.saveRequest(CertificateRevocationRequestSubmission(null, null, legalName, CRLReason.UNSPECIFIED, "admin"))
        }
        assertEquals(emptyList<Any>(), crrStorage.requests)
        // The same request with a supported reason is stored.
        val crrId = crrStorage.saveRequest(CertificateRevocationRequestSubmission(null, null, legalName, CRLReason.CESSATION_OF_OPERATION, "admin"))
        assertEquals(listOf(crrId), crrStorage.requests?.map { it.requestId })
    }
}
