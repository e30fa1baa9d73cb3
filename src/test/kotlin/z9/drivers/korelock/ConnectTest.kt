/*
 * Tests how the driver logs in to the cloud and keeps its tokens. It covers client credentials, an
 * authorization code exchanged once and then cleared, and saved tokens reused through the refresh
 * grant by a new driver. It also covers a refused secret, renewal of expiring tokens and the
 * health check. Tokens are read back from the EncryptionKey rows that the controller's config
 * points at. Each test builds its own harness, adds a controller row and then starts the driver.
 */
package z9.drivers.korelock

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.jupiter.api.Test
import z9.drivers.apisync.CLIENT_ID
import z9.drivers.apisync.CLIENT_SECRET
import z9.drivers.apisync.KoreLockHarness
import z9.drivers.apisync.eventually
import z9.drivers.korelock.api.KoreLockApi
import z9.om.EncryptionKey
import z9.om.dev.DevAuthenticationType
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.types.Controller
import z9.webserver.HttpStatusCodeException
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class ConnectTest {
    @Test
    fun `connects with client credentials`() {
        KoreLockHarness().use { h: KoreLockHarness ->
            val unid = h.addController()
            h.startDriver()
            h.awaitOnline(unid)
            // An access token on the controller's api shows the login succeeded; the cast yields
            // null rather than throwing if the api is of another type.
            assertNotNull((h.state(unid).api as KoreLockApi?)?.accessToken)
        }
    }

    @Test
    fun `connects with an authorization code, saves the tokens and clears the password`() {
        KoreLockHarness().use { h ->
            val unid = addOauthController(h)
            h.startDriver()
            h.awaitOnline(unid)
            // The live access token must equal the one saved on the row.
            assertEquals(api(h, unid).accessToken, savedTokens(h, unid).first)
            assertNull(h.tx { it.get(Controller::class.java, unid).password })
        }
    }

    @Test
    fun `a new driver connects with the saved tokens through the refresh grant`() {
        KoreLockHarness().use { h ->
            val unid = addOauthController(h)
            h.startDriver()
            h.awaitOnline(unid)
            // The refresh token the first driver saved, read before the restart replaces it.
            val (_, refreshToken) = savedTokens(h, unid)
            h.startDriver()
            h.awaitOnline(unid)
            // Reusing that first refresh token must now get 400, which shows the new driver spent
            // it through the refresh grant and did not log in afresh.
            io.ktor.client.HttpClient().use { client ->
                val spent = KoreLockApi(client, h.apiUrl, "").apply { setAccessTokenAndRefreshToken("", refreshToken) }
                assertEquals(400, assertFailsWith<HttpStatusCodeException> { spent.refreshToken(CLIENT_ID, CLIENT_SECRET) }.statusCode)
            }
            // The refresh token the cloud handed back must be saved in place of the spent one.
            assertEquals(api(h, unid).refreshToken, savedTokens(h, unid).second)
        }
    }

    @Test
    fun `a refused client secret takes the controller offline for AUTHENTICATION`() {
        KoreLockHarness().use { h ->
            h.globals.daemonConfig.koreLockDriverConfig.apiClientSecret = "wrong"
            val unid = addOauthController(h)
            h.startDriver(devStatePollInterval = 5_000)
            eventually("offline for AUTHENTICATION") { h.state(unid).commOfflineReason == CommOfflineReason.AUTHENTICATION }
            assertFalse(h.state(unid).isOnline)
            // The password is cleared even though the code exchange was refused.
            assertNull(h.tx { it.get(Controller::class.java, unid).password })
        }
    }

    @Test
    fun `expiring tokens are renewed while online`() {
        // Tokens expire 35 s after issue, and eventually gives up after 20 s, so renewal has to
        // happen well before expiry.
        KoreLockHarness(tokenLifetimeSeconds = 35).use { h ->
            val oauth = addOauthController(h)
            val plain = h.addController()
            h.startDriver()
            h.awaitOnline(oauth)
            h.awaitOnline(plain)
            // Each controller's token before renewal; both the OAUTH and the client-credential
            // controller must replace theirs.
            val tokens = listOf(oauth, plain).associateWith { api(h, it).accessToken }
            val saved = savedTokens(h, oauth)
            eventually("tokens renewed") {
                // Renewal counts only if every controller stayed online, and the OAUTH
                // controller's saved token changed and matches its live one.
                tokens.all { (unid, token) -> api(h, unid).accessToken != token && h.state(unid).isOnline }
                    && savedTokens(h, oauth).let { it.first != saved.first && it.first == api(h, oauth).accessToken }
            }
        }
    }

    @Test
    fun `after renewing its tokens a controller reconnects with them`() {
        KoreLockHarness(tokenLifetimeSeconds = 35).use { h ->
            val unid = addOauthController(h)
            h.startDriver(devStatePollInterval = 5_000)
            h.awaitOnline(unid)
            val saved = savedTokens(h, unid)
            // Waits for a renewal before the outage, so the reconnect below must use renewed
            // tokens.
            eventually("tokens renewed") { savedTokens(h, unid) != saved }
            h.cloud.stop()
            eventually("offline") { !h.state(unid).isOnline }
            h.cloud.start()
            val reasons = mutableSetOf<CommOfflineReason?>()
            // Records every offline reason seen until the controller is back online;
            // AUTHENTICATION among them would mean the reconnect used spent tokens.
            eventually("online again") { reasons += h.state(unid).commOfflineReason; h.state(unid).isOnline }
            assertFalse(CommOfflineReason.AUTHENTICATION in reasons)
        }
    }

    @Test
    fun `the health check passes, and fails at the third miss in a row`() {
        KoreLockHarness().use { h ->
            val driver = h.startDriver()
            driver.healthCheck()
            // With the cloud gone, the first two misses still pass and the third in a row throws
            // IllegalStateException.
            h.cloud.stop()
            driver.healthCheck()
            driver.healthCheck()
            assertFailsWith<IllegalStateException> { driver.healthCheck() }
        }
    }

    private fun api(h: KoreLockHarness, unid: Int) = h.state(unid).api as KoreLockApi

    /** An OAUTH controller whose password is a code the cloud handed out for the driver's redirect URI. */
    private fun addOauthController(h: KoreLockHarness): Int {
        h.globals.daemonConfig.webAppConfig.publicUrl = "https://z9.example"
        h.globals.daemonConfig.koreLockDriverConfig.useAuthorizationCode = true
        val redirectUri = URLEncoder.encode("https://z9.example/oauth-redirected-from-korelock.html", Charsets.UTF_8)
        val request = HttpRequest.newBuilder(
            URI("${h.apiUrl}/oauth/authorize?response_type=code&client_id=$CLIENT_ID&redirect_uri=$redirectUri")
        ).build()
        val code = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(request, HttpResponse.BodyHandlers.ofString()).body()
        return h.addController(DevAuthenticationType.OAUTH, code)
    }

    /** The access and refresh token saved on the controller row. */
    private fun savedTokens(h: KoreLockHarness, unid: Int): Pair<String, String> = h.tx { session ->
        val config = session.get(Controller::class.java, unid).controllerConfig
        // Each token is stored as the bytes of an EncryptionKey row and read back as ASCII; ref!!
        // fails if a reference is missing.
        fun token(ref: Int?) = String(session.get(EncryptionKey::class.java, ref!!).bytes, Charsets.US_ASCII)
        // The access token sits under encryptionKeyRef and the refresh token under
        // encryptionKeyRefNext.
        token(config.encryptionKeyRef) to token(config.encryptionKeyRefNext)
    }
}
