/*
 * Sets up one end-to-end KoreLock world per test, used with `use` so that close always runs.
 * Property initialisers run top to bottom: the cloud starts first, then the URL, database, globals
 * and the `api` client that authenticates against that running cloud. A test adds controller rows
 * through tx before startDriver, because the driver reads its controllers when it runs. state and
 * awaitOnline need a started driver. Setup goes through `api` as the app and through device as the
 * lock. Progress is then checked by polling with eventually, since the driver works on its own
 * threads.
 */
package z9.drivers.apisync

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import korelock.cloud.KoreLockCloud
import org.hibernate.Session
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.korelock.KoreLockDriver
import z9.drivers.korelock.api.KoreLockApi
import z9.drivers.korelock.api.om.Location
import z9.om.dev.DevAuthenticationType
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import kotlin.test.fail

/**
 * The cloud, the driver config and the app-side client all get this id and CLIENT_SECRET; if one
 * of them differs, authentication is refused.
 */
const val CLIENT_ID = "z9-daemon"
const val CLIENT_SECRET = "z9-secret"

/**
 * Joins the driver as the daemon does: a KoreLock cloud stand-in on a free loopback port, an in-memory database,
 * the driver run and its controllers started by the daemon stand-in.
 */
class KoreLockHarness(tokenLifetimeSeconds: Long = 3600) : AutoCloseable {
    /**
     * tokenLifetimeSeconds decides how soon issued tokens expire; ConnectTest passes 35 to make
     * renewal happen during a test.
     */
    val cloud: KoreLockCloud = KoreLockCloud(0, CLIENT_ID, CLIENT_SECRET, tokenLifetimeSeconds).start()
    val apiUrl = "http://127.0.0.1:${cloud.port}"
    /**
     * A random UUID gives each harness its own in-memory H2 database, and DB_CLOSE_DELAY=-1 keeps
     * it alive while no connection is open, so rows survive between the short sessions tx opens.
     */
    val dbFacade = DbFacade("jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1")
    val globals = Z9DaemonGlobals().also {
        it.dbFacade = dbFacade
        it.daemonConfig.koreLockDriverConfig.apiUrl = apiUrl
        it.daemonConfig.koreLockDriverConfig.apiClientId = CLIENT_ID
        it.daemonConfig.koreLockDriverConfig.apiClientSecret = CLIENT_SECRET
        // Client-credential login is the default; tests that need the authorization-code flow
        // switch this flag on the same globals before startDriver.
        it.daemonConfig.koreLockDriverConfig.useAuthorizationCode = false
    }
    /**
     * Owned by the harness for `api` and closed in close.
     */
    private val httpClient = HttpClient(CIO)

    /** The cloud as the KoreLock app sees it, for setting it up and for checking what the driver did. */
    val api = KoreLockApi(httpClient, apiUrl, "test ").also { it.authenticate(CLIENT_ID, CLIENT_SECRET, null, null) }

    /**
     * Null until startDriver; only startDriver replaces it.
     */
    var driver: KoreLockDriver? = null
        private set

    /**
     * Each call opens its own session without cache, so a read sees what the driver has committed
     * since, not a stale copy. The block runs in a transaction that is flushed and committed
     * before its result is returned. If the block throws, nothing is committed, and the session is
     * closed in every case.
     */
    fun <T> tx(block: (Session) -> T): T {
        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            val result = block(session)
            DbFacade.flushAndCommitIfTransactionActive(session)
            return result
        } finally {
            dbFacade.closeSession(session)
        }
    }

    /**
     * Saves an enabled KoreLock controller row and returns the unid the save assigned; for an
     * OAUTH controller the password carries the authorization code.
     */
    fun addController(
        authenticationType: DevAuthenticationType = DevAuthenticationType.CLIENT_ID_SECRET,
        password: String? = null,
    ): Int = tx { session ->
        val controller = Controller()
        controller.name = "KoreLock cloud"
        controller.devPlatform = DevPlatform.KORELOCK
        controller.devMod = DevMod.IO_CONTROLLER_KORELOCK_API
        controller.isEnabled = true
        controller.authenticationType = authenticationType
        controller.password = password
        session.save(controller)
        controller.unid
    }

    /** A new driver, run and with its controllers started, as the daemon's start does it. */
    fun startDriver(devStatePollInterval: Int = 300): KoreLockDriver {
        // A second call restarts: the old driver is stopped first so that two drivers never work
        // the same controllers.
        driver?.stop()
        val driver = KoreLockDriver(devStatePollInterval)
        driver.run(globals, ThreadGroup("test"))
        driver.startControllers()
        this.driver = driver
        return driver
    }

    /**
     * driver!! throws if startDriver was not called; a missing state fails the test with the unid.
     */
    fun state(controllerUnid: Int): ApiSyncDriverBase<*, *, *, *, *, *>.ControllerState =
        driver!!.findControllerStateByUnid(controllerUnid) ?: fail("no ControllerState for $controllerUnid")

    fun awaitOnline(controllerUnid: Int) = eventually("controller online") { state(controllerUnid).isOnline }

    /** The door the driver imported for the lock, once it is there. */
    fun awaitDoor(lockId: String): Door {
        // eventually returns nothing, so the door found by the last attempt is kept here; each
        // attempt opens a new tx and sees a door committed since the previous one.
        var door: Door? = null
        eventually("door of lock $lockId imported") {
            door = tx { DbFacade.findByExternalId(it, Door::class.java, lockId) }
            door != null
        }
        return door!!
    }

    /**
     * Both ids are null so the cloud assigns the id that is returned.
     */
    fun addLocation(name: String): String = api.createLocation(Location(null, null, name, "1 Main St", "UTC")).id!!

    /** A lock joining the cloud, as the device side reports it; returns its id. */
    fun addLock(name: String, locationId: String, status: String = ""): String {
        val answer = device("POST", "/devices/locks", """{"name":"$name","locationId":"$locationId"$status}""")
        // The id is read from the "lock" object of the answer; !! fails the test if the answer has
        // none.
        return Regex(""""lock":\{"id":"([^"]+)"""").find(answer)!!.groupValues[1]
    }

    fun postEvent(lockId: String, type: String, credentialHolderId: String? = null) {
        val holder = credentialHolderId?.let { ""","credentialHolderId":"$it"""" } ?: ""
        device("POST", "/devices/locks/$lockId/events", """{"type":"$type"$holder}""")
    }

    /**
     * Goes through a plain JDK client without the app's token, as the lock does; check throws
     * IllegalStateException with method, path, status and body on any status but 200.
     */
    private fun device(method: String, path: String, json: String): String {
        val request = HttpRequest.newBuilder(URI(apiUrl + path)).header("Content-Type", "application/json")
            .method(method, HttpRequest.BodyPublishers.ofString(json)).build()
        val response = java.net.http.HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
        check(response.statusCode() == 200) { "$method $path: ${response.statusCode()} ${response.body()}" }
        return response.body()
    }

    override fun close() {
        // The driver stops before the cloud, and the client `api` uses closes last.
        driver?.stop()
        cloud.stop()
        httpClient.close()
    }
}

/** Waits until [condition] holds, failing with [what] after [timeoutMs]. */
fun eventually(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    // The check runs every 50 ms, about 400 times over the default 20 s. An exception from
    // condition counts as not held until the deadline, and is then rethrown, so the failure shows
    // the real cause rather than a timeout. The deadline is checked after each false result, so
    // one attempt may run just past it.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        val held = try {
            condition()
        } catch (e: Exception) {
            if (System.currentTimeMillis() > end) throw e
            false
        }
        if (held) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for: $what")
        Thread.sleep(50)
    }
}
