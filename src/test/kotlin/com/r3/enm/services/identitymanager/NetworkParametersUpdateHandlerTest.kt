package com.r3.enm.services.identitymanager

import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.user.UserENMDBConfig
import com.r3.enm.nsconfig.user.UserNetworkParametersConfig
import com.r3.enm.nsconfig.user.UserNetworkParametersUpdateConfig
import com.r3.enm.nsconfig.user.UserNotaryConfig
import com.r3.enm.nsconfig.user.UserRemoteENMServiceConfig
import com.r3.enm.nspersistence.NetworkManagementSchemaServices
import com.r3.enm.nspersistence.configureDatabase
import com.r3.enm.nspersistence.impl.PersistentNetworkMapStorage
import com.r3.enm.servicesapi.networkmap.UpdateStatus
import net.corda.core.crypto.Crypto
import net.corda.core.crypto.DigitalSignature
import net.corda.core.crypto.SecureHash
import net.corda.core.identity.CordaX500Name
import net.corda.core.identity.PartyAndCertificate
import net.corda.core.internal.DigitalSignatureWithCert
import net.corda.core.internal.SignedDataWithCert
import net.corda.core.node.NetworkParameters
import net.corda.core.node.NodeInfo
import net.corda.core.serialization.serialize
import net.corda.core.utilities.NetworkHostAndPort
import net.corda.nodeapi.internal.NodeInfoAndSigned
import net.corda.nodeapi.internal.crypto.CertificateType
import net.corda.nodeapi.internal.crypto.X509KeyStore
import net.corda.nodeapi.internal.crypto.X509Utilities
import net.corda.nodeapi.internal.network.NetworkMap
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

class NetworkParametersUpdateHandlerTest {
    private val ctx = LoggingContext("test")
    private val database: CordaPersistence = UserENMDBConfig(driverClassName = "org.h2.Driver", url = "jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1",
            user = "sa", password = "", runMigration = true)
            .apply { validate(context = ConfigContext()) }
            .toRuntimeConfig(ConfigContext())
            .let { configureDatabase(it.toDataSourceProperties(), it, setOf(NetworkManagementSchemaServices.NetworkMapSchemaV1), ctx) }
    private val storage = PersistentNetworkMapStorage(database, ctx)
    private val handler = NetworkParametersUpdateHandler(storage, ctx)
    // Never called: every notary here comes from a node info file.
    private val identityManager = UserRemoteENMServiceConfig("localhost", 5050, null, ssl = null, timeout = null)
            .apply { validate(context = ConfigContext()) }.toRuntimeConfig(ConfigContext())

    private val rootKey = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
    private val rootCertificate = X509Utilities.createSelfSignedCACertificate(CordaX500Name.parse("CN=Root, O=Network, L=London, C=GB").x500Principal, rootKey)
    private val notaryName = CordaX500Name.parse("O=Notary, L=Zurich, C=CH")

    @TempDir
    lateinit var dir: Path

    @AfterEach
    fun close() = database.close()

    private fun issue(type: CertificateType, issuer: X509Certificate, issuerKey: KeyPair, subject: CordaX500Name, key: KeyPair) =
            X509Utilities.createCertificate(type, issuer.subjectX500Principal, issuer.publicKey, JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey.private),
                    subject.x500Principal, key.public, X509Utilities.getCertificateValidityWindow(Duration.ZERO, Duration.ofDays(30), issuer))

    /** A node info file of the notary as its node writes it: root → node CA → identity, signed by the identity key. */
    private fun notaryNodeInfoFile(root: X509Certificate = rootCertificate, rootKey: KeyPair = this.rootKey): Path {
        val nodeCaKey = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
        val nodeCa = issue(CertificateType.NODE_CA, root, rootKey, notaryName, nodeCaKey)
        val identityKey = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
        val identity = issue(CertificateType.LEGAL_IDENTITY, nodeCa, nodeCaKey, notaryName, identityKey)
        val nodeInfo = NodeInfo(listOf(NetworkHostAndPort("localhost", 10002)),
                listOf(PartyAndCertificate(X509Utilities.buildCertPath(identity, listOf(nodeCa, root)))), 4, 1)
        val signed = NodeInfoAndSigned(nodeInfo) { _, raw -> DigitalSignature(Crypto.doSign(identityKey.private, raw.bytes)) }.signed
        return Files.write(Files.createTempFile(dir, "node-info-", ""), signed.serialize().bytes)
    }

    private fun trustStore(): Path = dir.resolve("network-root-truststore.jks").also { path ->
        X509KeyStore.fromFile(path, "trustpass", createNew = true).update { setCertificate("rootca", rootCertificate) }
    }

    private fun setCmd(nodeInfoFile: Path, maxMessageSize: Int = 10485760, update: UserNetworkParametersUpdateConfig? = null) =
            UserNetworkParametersConfig(4, listOf(UserNotaryConfig(notaryNodeInfoFile = nodeInfoFile, validating = false)), maxMessageSize, 524288000,
                    parametersUpdate = update)
                    .apply { validate(context = ConfigContext()) }
                    .toRuntimeConfig(ConfigContext())
                    .let { handler.createSetParametersCmd(it, trustStore(), "trustpass", "rootca", identityManager) }

    /** Signs the parameters as the signer does, with a certificate under the root. */
    private fun sign(parameters: NetworkParameters): SecureHash {
        val key = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
        val certificate = issue(CertificateType.NETWORK_PARAMETERS, rootCertificate, rootKey, CordaX500Name.parse("O=Network Parameters, L=London, C=GB"), key)
        val bytes = parameters.serialize().bytes
        return storage.saveNetworkParameters(parameters, DigitalSignatureWithCert(certificate, listOf(rootCertificate), Crypto.doSign(key.private, bytes)))
    }

    @Test
    fun `initial parameters are built from the config with a notary under the root, and an unchanged set is refused`() {
        val nodeInfoFile = notaryNodeInfoFile()
        val cmd = setCmd(nodeInfoFile)
        assertEquals(notaryName, cmd.networkParameters.notaries.single().identity.name)
        assertEquals(1, cmd.networkParameters.epoch)
        assertEquals(Duration.ofDays(30), cmd.networkParameters.eventHorizon)
        handler.processNetworkParameters(cmd)
        val latest = storage.latestNetworkParameters!!
        assertEquals(cmd.networkParameters, latest.networkParameters)
        assertFalse(latest.isSigned)
        assertNull(storage.currentParametersUpdate)

        // The same config again differs only in epoch and time.
        val again = setCmd(nodeInfoFile)
        assertEquals(2, again.networkParameters.epoch)
        assertThrows<UnchangedNetworkParametersException> { handler.processNetworkParameters(again) }

        // A notary certified under another root is not taken.
        val otherRootKey = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
        val otherRoot = X509Utilities.createSelfSignedCACertificate(CordaX500Name.parse("CN=Root, O=Other, L=London, C=GB").x500Principal, otherRootKey)
        val untrusted = assertThrows<IllegalArgumentException> { setCmd(notaryNodeInfoFile(otherRoot, otherRootKey)) }
        assertTrue("not valid under the network root" in untrusted.message!!)
    }

    @Test
    fun `an update is scheduled, cancelled, and switched on its flag day only once signed and past its deadline`() {
        val nodeInfoFile = notaryNodeInfoFile()
        val initial = setCmd(nodeInfoFile).also { handler.processNetworkParameters(it) }.networkParameters
        sign(initial).let { hash ->
            val map = NetworkMap(emptyList(), hash, null).serialize()
            val key = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
            val certificate = issue(CertificateType.NETWORK_MAP, rootCertificate, rootKey, CordaX500Name.parse("O=Network Map, L=London, C=GB"), key)
            storage.saveNewNetworkMap(null, SignedDataWithCert(map, DigitalSignatureWithCert(certificate, listOf(rootCertificate), Crypto.doSign(key.private, map.bytes))))
        }
        assertThrows<NoScheduledParametersUpdateException> { handler.processNetworkParameters(NetworkParametersCmd.FlagDay) }
        assertThrows<NoScheduledParametersUpdateException> { handler.processNetworkParameters(NetworkParametersCmd.CancelUpdate) }
        // Parameters in use change only through an update.
        val noUpdate = assertThrows<IllegalArgumentException> { handler.processNetworkParameters(setCmd(nodeInfoFile, maxMessageSize = 20971520)) }
        assertTrue("parametersUpdate" in noUpdate.message!!)

        val later = UserNetworkParametersUpdateConfig("Bigger messages", Instant.now().plus(Duration.ofDays(1)).truncatedTo(ChronoUnit.SECONDS))
        handler.processNetworkParameters(setCmd(nodeInfoFile, 20971520, later))
        assertEquals(later.updateDeadline, storage.currentParametersUpdate!!.updateDeadline)
        assertEquals(2, storage.latestNetworkParameters!!.networkParameters.epoch)
        assertThrows<UpdateDeadlineNotReachedException> { handler.processNetworkParameters(NetworkParametersCmd.FlagDay) }
        handler.processNetworkParameters(NetworkParametersCmd.CancelUpdate)
        assertNull(storage.currentParametersUpdate)
        assertEquals(initial, storage.latestNetworkParameters!!.networkParameters)

        val due = setCmd(nodeInfoFile, 20971520, UserNetworkParametersUpdateConfig("Bigger messages", Instant.now().minusSeconds(1)))
        handler.processNetworkParameters(due)
        assertThrows<ParametersNotSignedException> { handler.processNetworkParameters(NetworkParametersCmd.FlagDay) }
        sign(due.networkParameters)
        handler.processNetworkParameters(NetworkParametersCmd.FlagDay)
        assertEquals(UpdateStatus.FLAG_DAY, storage.currentParametersUpdate!!.status)
        // Once its flag day has run, the update can be neither switched again nor cancelled.
        assertThrows<NoScheduledParametersUpdateException> { handler.processNetworkParameters(NetworkParametersCmd.FlagDay) }
        assertThrows<NoScheduledParametersUpdateException> { handler.processNetworkParameters(NetworkParametersCmd.CancelUpdate) }
    }
}
