/*
 * Tests the two ways Clients builds a token verifier and a policy enforcer. The dev builder
 * accepts tokens that match a pattern and grants the permissions given to it. The actual builder
 * checks tokens issued by AuthServiceStandIn, reaching it through a trust store. Each test splits
 * the result of build() into the verifier and the enforcer, then checks one allowed and one denied
 * permission. The second test also checks that a tampered token and an expired token are refused,
 * each with its own failure reason.
 */
package com.r3.appeng.accounts

import com.r3.appeng.accounts.client.Clients
import com.r3.appeng.accounts.client.exceptions.AuthenticationException
import com.r3.appeng.accounts.client.exceptions.AuthenticationFailure
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import standin.auth.AuthServiceStandIn
import java.nio.file.Path
import java.time.Duration
import java.time.Instant

class ClientsTest {
    @Test
    fun `dev clients verify a matching token and follow its policy`() {
        // A token matching dev-.* becomes user alice, who holds only the one permission listed
        // here.
        val (verifier, enforcer) = Clients.dev()
            .matchToken("dev-.*").also { it.withUserId("alice"); it.withPermission("global", "Zone/GetAllSubzones") }.and()
            .build()
        val user = verifier.verifyToken("dev-1")
        assertEquals("alice", user.userId)
        assertTrue(enforcer.hasPermission(user, "global", "Zone/GetAllSubzones"))
        assertFalse(enforcer.hasPermission(user, "global", "Zone/CreateSubzone"))
        // A token that does not match the pattern is refused.
        assertThrows<AuthenticationException> { verifier.verifyToken("other") }
    }

    @Test
    fun `actual clients verify tokens signed by the auth service and follow its policy`(@TempDir dir: Path) {
        // The service grants alice a single permission and is closed when the use block ends.
        AuthServiceStandIn(mapOf("alice" to mapOf("global" to setOf("CENM/Zone/UpdateImConfig")))).use { auth ->
            val trustStore = dir.resolve("trust.p12")
            // The builder is given the same password that was used to write this trust store.
            auth.writeTrustStore(trustStore, "trustpass")
            // with runs all the configuration calls on one builder. Its last expression, build(),
            // is the value that gets destructured.
            val (verifier, enforcer) = with(Clients.actual()) {
                withAccountsServer("localhost", auth.port).withTrustStore(trustStore, "trustpass")
                // Zero leeway leaves no clock tolerance for the expiry check further down.
                identityVerifier().withAudience("zone").withLeeway(Duration.ZERO)
                policyEnforcer().withScope("CENM")
                build()
            }
            val token = auth.issueToken("alice")
            val user = verifier.verifyToken(token)
            assertEquals("alice", user.userId)
            // The granted permission CENM/Zone/UpdateImConfig matches Zone/UpdateImConfig because
            // the enforcer's scope is CENM.
            assertTrue(enforcer.hasPermission(user, "global", "Zone/UpdateImConfig"))
            assertFalse(enforcer.hasPermission(user, "global", "Zone/CreateSubzone"))

            // The last four characters fall in the token's signature segment. The replacement
            // always differs from them: AAAA becomes BBBB, and anything else becomes AAAA.
            val tampered = token.dropLast(4) + if (token.endsWith("AAAA")) "BBBB" else "AAAA"
            assertEquals(AuthenticationFailure.JWT_SIGNATURE_VERIFICATION_FAILURE,
                assertThrows<AuthenticationException> { verifier.verifyToken(tampered) }.reason)
            // The token has a one-minute lifetime that started an hour ago, so it expired about 59
            // minutes before it is verified.
            val expired = auth.issueToken("alice", Duration.ofMinutes(1), Instant.now().minus(Duration.ofHours(1)))
            assertEquals(AuthenticationFailure.JWT_EXPIRED, assertThrows<AuthenticationException> { verifier.verifyToken(expired) }.reason)
        }
    }
}
