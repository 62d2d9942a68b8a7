/*
 * Exercises the persistent network map and node info storages against a fresh in-memory H2
 * database with migrations run. The tests follow node infos through staging, publishing and
 * quarantine, save network parameters and signed maps and read them back, and take a parameters
 * update through acceptance, cancellation and flag day. Both storages wrap the same database, so a
 * write through one is visible through the other. Parameters and maps are signed with one
 * self-signed certificate made per test instance. saveSigned and savePublicMap wrap the storage
 * calls, so a test passes only the plain object.
 */
package com.r3.enm.nspersistence

import com.r3.cordacrossports.CordaPersistence
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.user.UserENMDBConfig
import com.r3.enm.nspersistence.impl.ParametersUpdateNotFoundException
import com.r3.enm.nspersistence.impl.PersistentNetworkMapStorage
import com.r3.enm.nspersistence.impl.PersistentNodeInfoStorage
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
import net.corda.nodeapi.internal.crypto.X509Utilities
import net.corda.nodeapi.internal.network.NetworkMap
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.security.KeyPair
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.util.UUID

class NetworkMapStorageTest {
    /**
     * The random UUID in the H2 URL gives every test instance its own database, and
     * DB_CLOSE_DELAY=-1 keeps that in-memory database alive between connections until close()
     * runs. Only the network map schema is registered, and validate runs on the user config before
     * it is turned into a runtime config.
     */
    private val database: CordaPersistence = UserENMDBConfig(driverClassName = "org.h2.Driver", url = "jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1",
            user = "sa", password = "", runMigration = true)
            .apply { validate(context = ConfigContext()) }
            .toRuntimeConfig(ConfigContext())
            .let { configureDatabase(it.toDataSourceProperties(), it, setOf(NetworkManagementSchemaServices.NetworkMapSchemaV1), LoggingContext("test")) }
    /**
     * Both storages share the one database instance, so node infos put through nodeInfoStorage
     * appear in networkMapStorage.nodeInfos.
     */
    private val networkMapStorage = PersistentNetworkMapStorage(database, LoggingContext("test"))
    private val nodeInfoStorage = PersistentNodeInfoStorage(database, LoggingContext("test"))

    /**
     * Signs every parameters and map submission in these tests through sign().
     */
    private val signingKey = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
    /**
     * Self-signed CA certificate over signingKey, carried as the signer in each
     * DigitalSignatureWithCert.
     */
    private val signingCertificate = certificate("O=Network Map, L=London, C=GB", signingKey)

    /**
     * JUnit 5 makes a new instance per test method by default, so each test gets a new database,
     * and this closes it afterwards.
     */
    @AfterEach
    fun close() = database.close()

    private fun certificate(name: String, keyPair: KeyPair): X509Certificate =
            X509Utilities.createSelfSignedCACertificate(CordaX500Name.parse(name).x500Principal, keyPair)

    /** A node info of [name], signed by its identity key as a node signs it. */
    private fun signedNodeInfo(name: String, keyPair: KeyPair, serial: Long): NodeInfoAndSigned {
        // The identity is a one-element certificate path over a self-signed certificate, so two
        // calls with the same name and key pair describe the same node and differ only in serial.
        val identity = PartyAndCertificate(X509Utilities.buildCertPath(certificate(name, keyPair), emptyList()))
        // The serial is what staging compares against the published node info of the same node.
        val nodeInfo = NodeInfo(listOf(NetworkHostAndPort("localhost", 10000)), listOf(identity), 4, serial)
        // The signer callback signs the raw serialized node info with the identity's own private
        // key.
        return NodeInfoAndSigned(nodeInfo) { _, raw -> DigitalSignature(Crypto.doSign(keyPair.private, raw.bytes)) }
    }

    /**
     * Only the epoch varies between calls, but modifiedTime is Instant.now(), so two calls with
     * the same epoch can give unequal parameters with different hashes.
     */
    private fun parameters(epoch: Int) = NetworkParameters(4, emptyList(), 10485760, 524288000, Instant.now(), epoch,
            emptyMap(), Duration.ofDays(30), emptyMap())

    /**
     * Detached signature over the given bytes with an empty certificate chain.
     */
    private fun sign(bytes: ByteArray) = DigitalSignatureWithCert(signingCertificate, emptyList(), Crypto.doSign(signingKey.private, bytes))

    /**
     * Signs the serialized parameters and returns the hash the storage keys them by.
     */
    private fun saveSigned(parameters: NetworkParameters): SecureHash = networkMapStorage.saveNetworkParameters(parameters, sign(parameters.serialize().bytes))

    /**
     * A null network id makes this a public map submission.
     */
    private fun savePublicMap(map: NetworkMap) = map.serialize().let { networkMapStorage.saveNewNetworkMap(null, SignedDataWithCert(it, sign(it.bytes))) }

    @Test
    fun `node infos are staged, published or quarantined and read by hash`() {
        // One key for all three node infos, so the storage treats them as the same node.
        val key = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
        val first = signedNodeInfo("O=Bank A, L=London, C=GB", key, 1)
        // putNodeInfo publishes at once, with no staging, as the next assertion shows.
        val firstHash = nodeInfoStorage.putNodeInfo(first)
        assertEquals(first.nodeInfo, nodeInfoStorage.getNodeInfo(firstHash)!!.verified())
        assertEquals(listOf(first.nodeInfo), networkMapStorage.nodeInfos.publicNodeInfos)

        // A newer node info of the same node goes through staging and replaces the first one.
        val second = signedNodeInfo("O=Bank A, L=London, C=GB", key, 2)
        // The hash of the raw serialized data is the key that the staging calls take.
        val secondHash = second.signed.raw.hash
        nodeInfoStorage.putNodeInfoToStaging(second)
        // A staged node info is not visible through the published lookup.
        assertNull(nodeInfoStorage.getNodeInfo(secondHash))
        assertEquals(second.nodeInfo, nodeInfoStorage.nodeInfosFromStaging.single().verified())
        // Publishing moves it out of staging and replaces serial 1 in the public list, while
        // serial 1 stays readable by its own hash.
        nodeInfoStorage.publishNodeInfoFromStaging(secondHash)
        assertNull(nodeInfoStorage.getNodeInfoFromStaging(secondHash))
        assertEquals(listOf(second.nodeInfo), networkMapStorage.nodeInfos.publicNodeInfos)
        assertEquals(first.nodeInfo, nodeInfoStorage.getNodeInfo(firstHash)!!.verified())

        // An older one staged afterwards is quarantined instead of published.
        val stale = signedNodeInfo("O=Bank A, L=London, C=GB", key, 0)
        nodeInfoStorage.putNodeInfoToStaging(stale)
        // The same publish call that succeeded for serial 2 does not publish this one; it files it
        // in quarantine.
        nodeInfoStorage.publishNodeInfoFromStaging(stale.signed.raw.hash)
        val quarantined = nodeInfoStorage.nodeInfosFromQuarantine.single()
        assertEquals(stale.signed.raw.hash.toString(), quarantined.nodeInfoHash)
        // The quarantine reason mentions the serial of the node info already published.
        assertTrue("serial 2" in quarantined.quarantineReason)
        nodeInfoStorage.deleteQuarantinedNodeInfo(stale.signed.raw.hash)
        assertNull(nodeInfoStorage.getNodeInfoFromQuarantine(stale.signed.raw.hash))
    }

    @Test
    fun `network parameters and a signed network map are saved and the current ones read back`() {
        val parameters = parameters(1)
        // A null signature stores the parameters unsigned.
        val hash = networkMapStorage.saveNetworkParameters(parameters, null)
        // The latest parameters include unsigned ones, while the signed lookups below ignore them.
        assertFalse(networkMapStorage.latestNetworkParameters!!.isSigned)
        assertNull(networkMapStorage.latestSignedNetworkParameters)
        assertNull(networkMapStorage.getSignedNetworkParameters(hash))
        // A map over unsigned parameters is refused.
        assertThrows<IllegalArgumentException> { savePublicMap(NetworkMap(emptyList(), hash, null)) }

        // Saving a signature for the same parameters object gives the hash of the unsigned save,
        // since both serialize to the same bytes.
        assertEquals(hash, saveSigned(parameters))
        assertEquals(hash.toString(), networkMapStorage.latestSignedNetworkParameters!!.hash)
        assertEquals(parameters, networkMapStorage.getSignedNetworkParameters(hash)!!.verified())
        // There are no current parameters until a public map refers to some.
        assertNull(networkMapStorage.currentNetworkParameters)

        val nodeInfoHash = nodeInfoStorage.putNodeInfo(signedNodeInfo("O=Bank A, L=London, C=GB", Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256), 1))
        val networkMap = NetworkMap(listOf(nodeInfoHash), hash, null)
        savePublicMap(networkMap)
        val networkMaps = networkMapStorage.networkMaps
        assertEquals(networkMap, networkMaps.publicNetworkMap!!.networkMap)
        // Rebuilding the signed map from storage and verifying it gives back the submitted map, so
        // the stored signature still matches the stored bytes.
        assertEquals(networkMap, networkMaps.publicNetworkMap!!.toSignedNetworkMap().verified())
        assertEquals(setOf(nodeInfoHash), networkMaps.allNodeInfoHashes)
        // The current parameters are now those named by the public map.
        assertEquals(parameters, networkMapStorage.currentNetworkParameters!!.networkParameters)
    }

    @Test
    fun `a parameters update is saved, accepted by a node, cancelled, and switched on its flag day`() {
        // An initial signed public map gives the update something to replace and to fall back to
        // after cancellation.
        val initialHash = saveSigned(parameters(1))
        savePublicMap(NetworkMap(emptyList(), initialHash, null))
        val key = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
        // Converted to a string because getNodesWithParametersUpdate returns pairs keyed by the
        // string hash.
        val nodeInfoHash = nodeInfoStorage.putNodeInfo(signedNodeInfo("O=Bank A, L=London, C=GB", key, 1)).toString()

        val deadline = Instant.now().plusSeconds(3600)
        // Saving an update also stores its parameters, which become the latest parameters while
        // the update has status NEW.
        networkMapStorage.saveNewParametersUpdate(parameters(2), "New limits", deadline)
        val update = networkMapStorage.currentParametersUpdate!!
        val updateHash = SecureHash.parse(update.networkParameters.hash)
        assertEquals(UpdateStatus.NEW, update.status)
        assertEquals(updateHash, update.toParametersUpdate().newParametersHash)
        assertEquals(updateHash.toString(), networkMapStorage.latestNetworkParameters!!.hash)

        // Before the node acknowledges, it is listed under the false flag for this update's hash.
        assertEquals(listOf(nodeInfoHash), nodeInfoStorage.getNodesWithParametersUpdate(false, updateHash, 10, 0).map { it.first })
        // The acknowledgement is matched to the node by its identity public key.
        nodeInfoStorage.ackNodeInfoParametersUpdate(key.public, updateHash)
        assertEquals(listOf(nodeInfoHash), nodeInfoStorage.getNodesWithParametersUpdate(true, updateHash, 10, 0).map { it.first })
        assertTrue(nodeInfoStorage.getNodesWithParametersUpdate(false, updateHash, 10, 0).isEmpty())

        // Cancelling drops the update and its parameters.
        networkMapStorage.cancelParametersUpdate(update.id!!)
        assertNull(networkMapStorage.currentParametersUpdate)
        assertEquals(initialHash.toString(), networkMapStorage.latestNetworkParameters!!.hash)
        assertThrows<ParametersUpdateNotFoundException> { nodeInfoStorage.getNodesWithParametersUpdate(true, updateHash, 10, 0) }

        // A flag day update is complete once a public map uses its parameters.
        val next = parameters(3)
        networkMapStorage.saveNewParametersUpdate(next, "New notaries", deadline)
        val nextHash = saveSigned(next)
        // Switching the flag day marks the update FLAG_DAY but keeps it current.
        networkMapStorage.switchFlagDay(networkMapStorage.currentParametersUpdate!!.id!!)
        assertEquals(UpdateStatus.FLAG_DAY, networkMapStorage.currentParametersUpdate!!.status)
        // Publishing a map over the update's parameters completes the update: it is no longer
        // current, and its parameters become the current ones.
        savePublicMap(NetworkMap(emptyList(), nextHash, null))
        assertNull(networkMapStorage.currentParametersUpdate)
        assertEquals(next, networkMapStorage.currentNetworkParameters!!.networkParameters)
    }
}
