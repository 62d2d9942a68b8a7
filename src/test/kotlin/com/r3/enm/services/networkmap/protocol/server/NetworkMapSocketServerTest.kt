/*
 * Runs a NetworkMapSocketServer over an in-memory H2 database and drives it through a
 * NetworkMapServiceClient in the steps a signer follows. The steps are: fetch the unsigned
 * parameters, be refused a map whose parameters are unsigned, sign the parameters, then fetch,
 * sign and read back the map built from the one stored node info. The order matters, because the
 * server offers an unsigned map only after the parameters are signed, and each accepted signature
 * removes the matching unsigned item. The storage, the retrievers, the map builder and the server
 * all share one database, so the server is stopped before that database is closed.
 */
package com.r3.enm.services.networkmap.protocol.server

import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.corewrapper.sockets.getWithTimeout
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.runtime.PrimWrapper
import com.r3.enm.nsconfig.runtime.TestRuntimeRemoteENMServiceConfig
import com.r3.enm.nsconfig.user.UserENMDBConfig
import com.r3.enm.nspersistence.NetworkManagementSchemaServices
import com.r3.enm.nspersistence.configureDatabase
import com.r3.enm.nspersistence.impl.PersistentNetworkMapStorage
import com.r3.enm.nspersistence.impl.PersistentNodeInfoStorage
import com.r3.enm.nsrepository.NetworkMapBuilder
import com.r3.enm.nsrepository.NetworkParametersRetriever
import com.r3.enm.nsrepository.NodeInfoRetriever
import com.r3.enm.nsrepository.exception.RepositoryException
import com.r3.enm.nsrepository.remote.RemoteDirectNetworkMapRepository
import com.r3.enm.servicesclients.networkmap.NetworkMapServiceClient
import com.r3.enm.testing.freePort
import net.corda.core.crypto.Crypto
import net.corda.core.crypto.DigitalSignature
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
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.util.UUID

class NetworkMapSocketServerTest {
    @Test
    fun `a signer signs the parameters and the map over the socket server`() {
        val ctx = LoggingContext("nm-socket-test")
        // The random UUID gives each run its own in-memory database, and DB_CLOSE_DELAY=-1 keeps
        // it alive while connections come and go, until database.close() below. The config is
        // validated before it is turned into a runtime config and opened with the network map
        // schema.
        val database = UserENMDBConfig(driverClassName = "org.h2.Driver", url = "jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1",
                user = "sa", password = "", runMigration = true)
                .apply { validate(context = ConfigContext()) }
                .toRuntimeConfig(ConfigContext())
                .let { configureDatabase(it.toDataSourceProperties(), it, setOf(NetworkManagementSchemaServices.NetworkMapSchemaV1), ctx) }
        val storage = PersistentNetworkMapStorage(database, ctx)
        // Initial parameters are stored unsigned, and one node has published its node info.
        val parameters = NetworkParameters(4, emptyList(), 10485760, 524288000, Instant.now(), 1, emptyMap(), Duration.ofDays(30), emptyMap())
        storage.saveNetworkParameters(parameters, null)
        val nodeKey = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
        val nodeCert = X509Utilities.createSelfSignedCACertificate(CordaX500Name.parse("O=Bank A, L=London, C=GB").x500Principal, nodeKey)
        val nodeInfo = NodeInfo(listOf(NetworkHostAndPort("localhost", 10000)), listOf(PartyAndCertificate(X509Utilities.buildCertPath(nodeCert, emptyList()))), 4, 1)
        // putNodeInfo returns the hash that the server's map must list. The lambda signs the
        // serialized node info with the node's own key, so the node info is signed by the key
        // certified in its own certificate.
        val nodeInfoHash = PersistentNodeInfoStorage(database, ctx).putNodeInfo(
                NodeInfoAndSigned(nodeInfo) { _, raw -> DigitalSignature(Crypto.doSign(nodeKey.private, raw.bytes)) })

        // The Signer's key and certificate.
        val signingKey = Crypto.generateKeyPair(Crypto.ECDSA_SECP256R1_SHA256)
        val signingCert = X509Utilities.createSelfSignedCACertificate(CordaX500Name.parse("O=Signer, L=London, C=GB").x500Principal, signingKey)
        // Each signature carries the signer certificate with an empty parent chain, for parameters
        // and map alike.
        fun sign(bytes: ByteArray) = DigitalSignatureWithCert(signingCert, emptyList(), Crypto.doSign(signingKey.private, bytes))

        val port = freePort()
        // One retriever is shared by the server and the map builder, so both see the same stored
        // node infos.
        val nodeInfoRetriever = NodeInfoRetriever(storage, "DOORMAN", null, ctx)
        val server = NetworkMapSocketServer(port, storage, nodeInfoRetriever, NetworkParametersRetriever(storage, ctx),
                NetworkMapBuilder(storage, nodeInfoRetriever, ctx), ctx, SocketConfig())
        server.start()
        try {
            NetworkMapServiceClient(InetSocketAddress("localhost", port), SocketConfig(), ctx).use { client ->
                client.connect()
                // The client waits for the connection before sending, so the first request does
                // not race the connect.
                client.waitForConnection().get()

                // The first !! requires a response within the timeout, and the second requires
                // that unsigned parameters are present.
                val unsignedParameters = client.latestUnsignedNetworkParametersRetrieval().getWithTimeout()!!.networkParameters!!
                assertEquals(parameters, unsignedParameters.networkParameters)
                // The Signer's repository throws the reason when a map's parameters are not signed yet.
                val remote = TestRuntimeRemoteENMServiceConfig(PrimWrapper.setTo("localhost"), PrimWrapper.setTo(port), PrimWrapper.setTo(false), PrimWrapper.setTo(true), null, PrimWrapper.setTo(5000L))
                // The map names the hash of the serialized parameters, which are still unsigned at
                // this point, so the server must refuse it.
                val earlyMap = NetworkMap(listOf(nodeInfoHash), parameters.serialize().hash, null).serialize()
                val refused = assertThrows(RepositoryException::class.java) {
                    // use closes the repository even though the call inside it throws.
                    RemoteDirectNetworkMapRepository(remote, ctx).use { it.saveNewNetworkMap(null, SignedDataWithCert(earlyMap, sign(earlyMap.bytes)), null) }
                }
                assertTrue(refused.message!!.contains("are not signed"), refused.message)
                // A null errorMessage means the server accepted the signature over the serialized
                // bytes of the parameters it handed out.
                assertNull(client.saveNetworkParameters(unsignedParameters.networkParameters,
                        sign(unsignedParameters.networkParameters.serialize().bytes)).getWithTimeout()!!.errorMessage)
                // Once signed, the parameters are no longer offered as unsigned.
                assertNull(client.latestUnsignedNetworkParametersRetrieval().getWithTimeout()!!.networkParameters)

                // The map is built after the parameters are signed: it lists the single node info
                // hash and the parameters hash, with a null third field.
                val unsignedMap = client.latestUnsignedNetworkMapRetrieval().getWithTimeout()!!.networkMapsData!!.publicNetworkMap!!
                assertEquals(NetworkMap(listOf(nodeInfoHash), parameters.serialize().hash, null), unsignedMap)
                val rawMap = unsignedMap.serialize()
                // The signature covers the bytes of the map exactly as the server sent it.
                assertNull(client.saveNewNetworkMap(null, SignedDataWithCert(rawMap, sign(rawMap.bytes))).getWithTimeout()!!.errorMessage)

                // The signed map is now the public map, and no unsigned map is left to sign.
                assertEquals(unsignedMap, client.networkMapsRetrieval().getWithTimeout()!!.networkMapsData!!.publicNetworkMap)
                assertNull(client.latestUnsignedNetworkMapRetrieval().getWithTimeout()!!.networkMapsData)
                // A failure comes back as the storage's message.
                assertTrue("42" in client.switchFlagDay(42).getWithTimeout()!!.errorMessage!!)
                assertNotNull(client.pingServer().getWithTimeout()!!.receivedAt)
            }
        } finally {
            // The server stops before the database closes, so it never works against a closed
            // database.
            server.stop()
            database.close()
        }
    }
}
