// Stand-in for the auth (sign-in) service that the accounts client talks to: a plain HTTPS server
// on localhost that serves its signing key set and each user's permissions, and signs tokens for
// a named user with its own RSA key; with an admin port it also answers the auth service's admin
// RPC calls. It is not the real service; it lets authenticated calls run.
package standin.auth

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.auth0.jwt.exceptions.JWTVerificationException
import com.fasterxml.jackson.databind.ObjectMapper
import com.r3.appeng.accounts.client.IdentityVerifier
import com.r3.appeng.accounts.client.UserInfo
import com.r3.appeng.accounts.client.dev.DevUserInfo
import com.r3.appeng.accounts.client.exceptions.AuthenticationException
import com.r3.appeng.accounts.client.exceptions.AuthenticationFailure
import com.r3.enm.admin.api.GetAllSupportedVersionsRequestV1
import com.r3.enm.admin.api.GetAllSupportedVersionsResponseV1
import com.r3.enm.admin.api.RPCContentException
import com.r3.enm.admin.api.RpcServerFunction
import com.r3.enm.admin.api.UserIdentityRequestV1
import com.r3.enm.admin.api.UserIdentityResponseV1
import com.r3.enm.admin.api.UserPermissionsRequestV1
import com.r3.enm.admin.api.UserPermissionsResponseV1
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.admin.server.AdminSocketServer
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.logging.LoggingContext
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * [permissions] maps each user id to the permissions it holds on each object.
 */
class AuthServiceStandIn(
    private val permissions: Map<String, Map<String, Set<String>>>,
    val issuer: String = "accounts-service",
    port: Int = 0,
    adminPort: Int? = null
) : AutoCloseable {
    companion object {
        const val KEY_ID = "stand-in-key"
        val AUDIENCES = arrayOf("identity-manager", "network-map", "signer", "zone")
        private val mapper = ObjectMapper()
    }

    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val algorithm = Algorithm.RSA256(keyPair.public as RSAPublicKey, null)
    private val signingAlgorithm = Algorithm.RSA256(null, keyPair.private as java.security.interfaces.RSAPrivateKey)
    val certificate: X509Certificate = selfSignedCertificate()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        val keyStore = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("tls", keyPair.private, charArrayOf(), arrayOf(certificate)) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, charArrayOf()) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/.well-known/jwks.json") { it.reply(200, mapOf("keys" to listOf(jwk()))) }
        server.createContext("/v1/permissions") { exchange ->
            val user = exchange.user() ?: return@createContext exchange.reply(401, mapOf("message" to "Invalid token."))
            val userPermissions = permissions[user].orEmpty()
            val obj = exchange.requestURI.path.removePrefix("/v1/permissions").removePrefix("/")
            exchange.reply(200, if (obj.isEmpty()) userPermissions else userPermissions[obj].orEmpty())
        }
        server.start()
    }

    /** The admin RPC of the auth service: supported versions, the caller's identity, a user's permissions. */
    private val adminServer = adminPort?.let { port ->
        val verifier = object : IdentityVerifier {
            override fun verifyToken(token: String): UserInfo = verify(token)?.let { DevUserInfo(token, it) }
                    ?: throw AuthenticationException(AuthenticationFailure.JWT_SIGNATURE_VERIFICATION_FAILURE, "Token not signed by this service.")
        }
        AdminSocketServer(verifier, null, port, SocketConfig(), LoggingContext("auth-stand-in"), listOf(
                serverFunction(GetAllSupportedVersionsRequestV1.FUNCTION_NAME, GetAllSupportedVersionsRequestV1::class.java) { _, _ -> GetAllSupportedVersionsResponseV1(listOf("1")) },
                serverFunction(UserIdentityRequestV1.FUNCTION_NAME, UserIdentityRequestV1::class.java) { user, _ -> UserIdentityResponseV1(issueToken(user.userId)) },
                serverFunction(UserPermissionsRequestV1.FUNCTION_NAME, UserPermissionsRequestV1::class.java) { user, request ->
                    UserPermissionsResponseV1(mapper.writeValueAsString(permissions[request.jwt ?: user.userId].orEmpty()))
                })).apply { start() }
    }

    private fun <R : com.r3.enm.admin.api.Request> serverFunction(functionName: String, clazz: Class<R>, handler: (UserInfo, R) -> com.r3.enm.admin.api.Response) =
            object : RpcServerFunction<R> {
                override val name = functionName
                override val requestClazz = clazz
                override fun handle(authenticationToken: String?, userInfo: UserInfo?, request: R) =
                        handler(userInfo ?: throw RPCContentException("Missing user token.", AdminRpcErrors.USER_TOKEN_ERROR), request)
            }

    /** Signs a token for [userId], valid for every service audience. */
    fun issueToken(userId: String, validity: Duration = Duration.ofHours(1), issuedAt: Instant = Instant.now()): String =
        JWT.create().withKeyId(KEY_ID).withIssuer(issuer).withSubject(userId).withAudience(*AUDIENCES)
            .withIssuedAt(issuedAt).withExpiresAt(issuedAt.plus(validity)).sign(signingAlgorithm)

    /** Verifies a token this service signed and returns its user id, or null. */
    fun verify(token: String): String? = try {
        JWT.require(algorithm).withIssuer(issuer).build().verify(token).subject
    } catch (e: JWTVerificationException) {
        null
    }

    /** Writes a trust store holding this server's TLS certificate, for the clients. */
    fun writeTrustStore(path: Path, password: String) {
        val trustStore = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("auth-service", certificate) }
        path.toFile().outputStream().use { trustStore.store(it, password.toCharArray()) }
    }

    override fun close() {
        adminServer?.close()
        server.stop(0)
    }

    private fun HttpExchange.user(): String? =
        requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { verify(it) }

    private fun HttpExchange.reply(status: Int, body: Any) {
        val bytes = mapper.writeValueAsBytes(body)
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    private fun jwk(): Map<String, String> {
        val key = keyPair.public as RSAPublicKey
        val encode = { n: BigInteger -> Base64.getUrlEncoder().withoutPadding().encodeToString(n.toByteArray().dropWhile { it == 0.toByte() }.toByteArray()) }
        return mapOf("kty" to "RSA", "kid" to KEY_ID, "use" to "sig", "alg" to "RS256", "n" to encode(key.modulus), "e" to encode(key.publicExponent))
    }

    private fun selfSignedCertificate(): X509Certificate {
        val name = X500Name("CN=localhost")
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 3650L * 86_400_000), name, keyPair.public)
            .addExtension(Extension.subjectAlternativeName, false, GeneralNames(arrayOf(
                GeneralName(GeneralName.dNSName, "localhost"), GeneralName(GeneralName.iPAddress, "127.0.0.1"))))
        return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)))
    }
}

/**
 * Runs the stand-in: `<port> <policy file> <trust store to write> <trust store password>
 * [<admin RPC port>]`. Each line of the policy file is `user;object;permission`. Prints a token
 * for each user.
 */
fun main(args: Array<String>) {
    require(args.size in 4..5) { "Usage: <port> <policy file> <trust store to write> <trust store password> [<admin RPC port>]" }
    val permissions = mutableMapOf<String, MutableMap<String, MutableSet<String>>>()
    File(args[1]).readLines().map { it.trim().split(";") }.filter { it.size == 3 }.forEach { (user, obj, permission) ->
        permissions.getOrPut(user) { mutableMapOf() }.getOrPut(obj) { mutableSetOf() }.add(permission)
    }
    val service = AuthServiceStandIn(permissions, port = args[0].toInt(), adminPort = args.getOrNull(4)?.toInt())
    service.writeTrustStore(Path.of(args[2]), args[3])
    println("Auth service stand-in on localhost:${service.port}")
    permissions.keys.forEach { println("token for $it: ${service.issueToken(it, Duration.ofDays(1))}") }
    Thread.currentThread().join()
}
