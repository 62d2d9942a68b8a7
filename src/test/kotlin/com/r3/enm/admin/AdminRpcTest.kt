/*
 * Runs the admin socket server with one registered user function, calls it through the Identity
 * Manager admin client, and checks how each authentication setup answers. `withServer` starts the
 * server on a free port, connects a client and waits for the connection, runs the block, and
 * closes both. With dev clients, the dev token calls the function as a fixed dev user. With the
 * auth service clients, a valid token without permission, a malformed token and an unregistered
 * function name each come back as their own error code. Finally the auth service's admin port is
 * queried directly for identity and permissions.
 */
package com.r3.enm.admin

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.r3.appeng.accounts.client.IdentityVerifier
import com.r3.appeng.accounts.client.PolicyEnforcer
import com.r3.appeng.accounts.client.UserInfo
import com.r3.enm.admin.api.GetApprovalPluginsRequestV1
import com.r3.enm.admin.api.GetApprovalPluginsResponseV1
import com.r3.enm.admin.api.Request
import com.r3.enm.admin.api.RpcUserFunction
import com.r3.enm.admin.api.errors.AdminRpcErrors
import com.r3.enm.admin.client.AuthServiceClientV1
import com.r3.enm.admin.client.IdentityManagerClientV1
import com.r3.enm.admin.client.RpcServerException
import com.r3.enm.admin.server.AdminSocketServer
import com.r3.enm.admin.server.BuildAuthenticationClients
import com.r3.enm.core.sockets.SocketConfig
import com.r3.enm.logging.LoggingContext
import com.r3.enm.nsconfig.ConfigContext
import com.r3.enm.nsconfig.runtime.RuntimeRemoteAuthServiceConfig
import com.r3.enm.nsconfig.user.UserRemoteAuthServiceConfig
import com.r3.enm.nsconfig.user.UserSSLTrustStoreConfig
import com.r3.enm.testing.freePort
import com.r3.enm.testing.testLogger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import standin.auth.AuthServiceStandIn
import java.net.InetSocketAddress
import java.nio.file.Path
import java.time.Duration

class AdminRpcTest {
    private val ctx = LoggingContext("admin-test")

    /** A user function standing in for the Identity Manager's own, until the services bring theirs. */
    private val approvalPlugins = object : RpcUserFunction<GetApprovalPluginsRequestV1> {
        // Requests are routed to this function by name, so an unregistered name gets
        // `UNKNOWN_FUNCTION`.
        override val name = GetApprovalPluginsRequestV1.FUNCTION_NAME
        override val requestClazz = GetApprovalPluginsRequestV1::class.java
        // The auth service grants `CENM/IM/GetApprovalPlugins`, which is this permission string
        // with a `CENM/` prefix.
        override val permission = "IM/GetApprovalPlugins"
        // Every request is checked against the object `global`, the key under which the auth
        // service lists the granted permission.
        override fun getObj(request: GetApprovalPluginsRequestV1) = "global"
        // The reply includes the caller's user id, so each test can tell which identity the server
        // resolved from the token.
        override fun handle(authenticationToken: String, userInfo: UserInfo, request: GetApprovalPluginsRequestV1) =
                GetApprovalPluginsResponseV1(listOf("approve-all for ${userInfo.userId}"))
    }

    private fun <T> withServer(clients: Pair<IdentityVerifier, PolicyEnforcer>, block: (IdentityManagerClientV1) -> T): T {
        // `freePort` supplies the port for the server and the client alike.
        val port = freePort()
        // `use` closes the server when the block returns or throws.
        AdminSocketServer(clients.first, clients.second, port, SocketConfig(), ctx, listOf(approvalPlugins)).use { server ->
            server.start()
            IdentityManagerClientV1(InetSocketAddress("localhost", port), jacksonObjectMapper(), testLogger).use { client ->
                client.connect()
                // Blocks until the connection completes, so the first request is not sent before
                // the socket is connected.
                client.waitForConnection().get()
                // This is a non-local return from inside both inline `use` blocks, so the client
                // and then the server are closed first.
                return block(client)
            }
        }
    }

    /**
     * Fails unless the call throws `RpcServerException`, then compares that exception's error code
     * with `code`.
     */
    private fun assertRefused(code: AdminRpcErrors, call: () -> Unit) = assertEquals(code, assertThrows<RpcServerException> { call() }.code)

    @Test
    fun `with authentication disabled the dev user calls a user function`() {
        // With the dev clients, the dev token resolves to user id `dummy_user`, as the expected
        // reply shows.
        withServer(BuildAuthenticationClients.buildDevAuthenticationClients("identity-manager")) { client ->
            assertEquals(listOf("approve-all for dummy_user"), client.getApprovalPlugins(BuildAuthenticationClients.DEV_VALID_TOKEN).plugins)
        }
    }

    @Test
    fun `tokens of the auth service are verified and its policy enforced`(@TempDir dir: Path) {
        val adminPort = freePort()
        // The first user is granted the function's permission on `global`, and the second user has
        // no permissions at all. The auth service also listens on a separate admin port.
        AuthServiceStandIn(mapOf("alice" to mapOf("global" to setOf("CENM/IM/GetApprovalPlugins")), "bob" to emptyMap()), adminPort = adminPort).use { auth ->
            val trustStore = dir.resolve("trust.p12").also { auth.writeTrustStore(it, "trustpass") }
            // Tokens must come from the auth service's own issuer, and one second of leeway is
            // allowed. The config is validated before it is converted to its runtime form.
            val config = UserRemoteAuthServiceConfig(false, "localhost", auth.port, trustStore = UserSSLTrustStoreConfig(trustStore.toString(), "trustpass", true),
                    issuer = auth.issuer, leeway = Duration.ofSeconds(1)).apply { validate(context = ConfigContext()) }.toRuntimeConfig(ConfigContext())
            withServer(BuildAuthenticationClients.buildAuthenticationClients(config, BuildAuthenticationClients.AUDIENCE_IDENTITY_MANAGER)) { client ->
                assertEquals(listOf("approve-all for alice"), client.getApprovalPlugins(auth.issueToken("alice")).plugins)
                // The token is valid, but this user lacks the permission, so the call is refused
                // as an authorisation error.
                assertRefused(AdminRpcErrors.AUTHORISATION_ERROR) { client.getApprovalPlugins(auth.issueToken("bob")) }
                // A string that is not a token fails verification before any permission is
                // checked.
                assertRefused(AdminRpcErrors.USER_TOKEN_ERROR) { client.getApprovalPlugins("not-a-token") }
                // A request naming a function the server never registered.
                val unknown = object : Request { override fun functionName() = "v1/IdentityManager:NoSuchFunction" }
                // `internalSend` bypasses the typed client methods. `processResponse` turns the
                // server's error reply into `RpcServerException`.
                assertRefused(AdminRpcErrors.UNKNOWN_FUNCTION) { client.processResponse(client.internalSend(unknown, auth.issueToken("alice")).get()) }
            }

            // This client talks to the auth service's admin port, not to the admin socket server.
            AuthServiceClientV1(InetSocketAddress("localhost", adminPort), jacksonObjectMapper(), testLogger).use { client ->
                client.connect()
                client.waitForConnection().get()
                val token = auth.issueToken("alice")
                // The returned JWT is checked by the auth service, which must resolve it to the
                // same user.
                assertEquals("alice", auth.verify(client.userIdentity(token).jwt!!))
                // The user's own permissions come back as JSON keyed by object.
                assertEquals("{\"global\":[\"CENM/IM/GetApprovalPlugins\"]}", client.userPermissions(token, null).permission)
                // Asking for the other user's permissions returns `{}`, because that user has
                // none.
                assertEquals("{}", client.userPermissions(token, "bob").permission)
            }
        }
    }
}
