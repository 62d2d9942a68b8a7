/*
 * Helpers for the socket protocol tests: a free port, a shared logger, a server-side dispatcher
 * that records and answers, a server starter, TLS key and trust stores, and a sample revocation
 * request. startServer and AnsweringDispatcher work as a pair: the server turns each frame into a
 * message through streamToProtocol and hands it to the dispatcher, which records it and may reply.
 */
package com.r3.enm.testing

import com.r3.enm.core.sockets.NSSocketMessage
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.core.sockets.server.NSNettyServer
import com.r3.enm.core.sockets.server.NSNettyServerDispatcher
import com.r3.enm.corewrapper.sockets.logging.NSNettyLogWrapper
import com.r3.enm.logging.LoggingContext
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue

/**
 * Binds port 0 so the operating system picks a port, then closes the socket and returns that
 * number.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/**
 * One logger shared by the test dispatcher, the servers and the clients.
 */
val testLogger = NSNettyLogWrapper(LoggingContext("test"), "socket")

/**
 * A server side for a protocol whose own server is not built yet: it records every message it
 * decodes and answers with what [answer] returns for it.
 */
@ChannelHandler.Sharable
class AnsweringDispatcher(private val answer: (NSSocketMessage<*>) -> NSSocketMessage<*>?) :
        NSNettyServerDispatcher<NSSocketMessage<*>>("test", testLogger) {
    // Filled on the server's Netty thread and read by the test thread, so it is a thread-safe
    // queue; it holds every decoded message, whether answered or not.
    val received = LinkedBlockingQueue<NSSocketMessage<*>>()

    // Records the message before answering, so a test can see a one-way message that gets no
    // reply.
    override fun channelRead0(ctx: ChannelHandlerContext, msg: NSSocketMessage<*>) {
        received.add(msg)
        answer(msg)?.let { reply(ctx, msg, it) }
    }
}

/**
 * The server is already started when it is returned, and the caller closes it.
 */
fun startServer(port: Int, dispatcher: AnsweringDispatcher, streamToProtocol: (Int, ByteBuf) -> NSSocketMessage<*>,
                config: SocketConfig = SocketConfig()): NSNettyServer =
        NSNettyServer(port, dispatcher, streamToProtocol, testLogger, config).apply { start() }

/** A key store holding one self-signed key, and a trust store holding its certificate. */
fun tlsStores(dir: java.nio.file.Path, name: String = "tls"): com.r3.enm.core.sockets.SslConfig {
    // One self-signed key; its certificate is both the key entry's chain and the only trusted
    // root, so client and server built from these stores trust each other.
    val keyPair = net.corda.core.crypto.Crypto.generateKeyPair(net.corda.core.crypto.Crypto.ECDSA_SECP256R1_SHA256)
    val certificate = net.corda.nodeapi.internal.crypto.X509Utilities.createSelfSignedCACertificate(
            javax.security.auth.x500.X500Principal("CN=$name, O=Test, L=London, C=GB"), keyPair)
    val keyStore = dir.resolve("$name-keys.p12")
    val trustStore = dir.resolve("$name-trust.p12")
    java.security.KeyStore.getInstance("PKCS12").apply {
        // load(null) starts an empty store before the entry is added.
        load(null)
        setKeyEntry("key", keyPair.private, "keypass".toCharArray(), arrayOf(certificate))
        java.nio.file.Files.newOutputStream(keyStore).use { store(it, "storepass".toCharArray()) }
    }
    java.security.KeyStore.getInstance("PKCS12").apply {
        load(null)
        setCertificateEntry("root", certificate)
        java.nio.file.Files.newOutputStream(trustStore).use { store(it, "trustpass".toCharArray()) }
    }
    // The arguments pair each store with the password it was saved under, and the key entry with
    // its alias and password.
    return com.r3.enm.core.sockets.SslConfig(keyStore, "storepass", "key", "keypass", trustStore, "trustpass")
}

/**
 * Fixed ids, serial and times, so only the subject name differs between the requests it makes.
 */
fun testCrr(name: net.corda.core.identity.CordaX500Name) = com.r3.enm.model.CertificateRevocationRequest(
        "crr-1", name, "csr-1", java.math.BigInteger.TEN, java.security.cert.CRLReason.KEY_COMPROMISE, "reporter",
        java.time.Instant.ofEpochMilli(3000), com.r3.enm.model.RequestTimestamp(java.time.Instant.ofEpochMilli(1000), null, null))
