// Stands in for the KoreLock cloud and its locks: an HTTP server on 127.0.0.1 with its state in memory. It serves the
// KoreLock cloud API the driver calls (OAuth token and authorize endpoints, /v1/** with a bearer token) and, in place of
// the physical locks, a /devices side through which one adds a lock, reports its status and posts its events.
package korelock.cloud

import com.fasterxml.jackson.core.JacksonException
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.parseQueryString
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import z9.drivers.korelock.api.om.ActionSchedule
import z9.drivers.korelock.api.om.AutoLockSchedule
import z9.drivers.korelock.api.om.CredentialHolderWithGrants
import z9.drivers.korelock.api.om.Event
import z9.drivers.korelock.api.om.EventType
import z9.drivers.korelock.api.om.HolidaySchedule
import z9.drivers.korelock.api.om.ListMetadata
import z9.drivers.korelock.api.om.ListResult
import z9.drivers.korelock.api.om.Location
import z9.drivers.korelock.api.om.Lock
import z9.drivers.korelock.api.om.LockSettings
import z9.drivers.korelock.api.om.LockWithSettings
import z9.drivers.korelock.api.om.Model
import z9.drivers.korelock.api.om.WebHook
import z9.drivers.korelock.api.om.WeekSchedule
import java.time.Instant
import java.util.UUID
import kotlin.system.exitProcess

private val om: ObjectMapper = jacksonObjectMapper()
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

private const val MAX_PER_PAGE = 100

/** Lock fields that a lock's status report cannot change. */
private val NOT_STATUS_FIELDS = setOf("id", "name", "locationId")

/** A request the cloud answers with [status] instead of 2xx. */
private class ApiError(val status: HttpStatusCode, message: String) : Exception(message)

private fun badRequest(message: String) = ApiError(HttpStatusCode.BadRequest, message)

private fun notFound(message: String) = ApiError(HttpStatusCode.NotFound, message)

private fun newId(): String = UUID.randomUUID().toString()

/** A 302 answer: to [url], with [body] as text. */
private class Redirect(val url: String, val body: String)

/** What a lock posts as one of its events. */
private data class DeviceEvent(val type: EventType, val credentialHolderId: String? = null)

/** The path parameters, query parameters and body of one request. */
private class Request(private val parameters: Parameters, val text: String) {
    fun param(name: String): String = parameters[name] ?: throw badRequest("missing $name")

    fun intParam(name: String, default: Int): Int {
        val value = parameters[name] ?: return default
        return value.toIntOrNull() ?: throw badRequest("$name is not a number: $value")
    }

    fun <T> body(type: Class<T>): T = om.readValue(text, type)

    fun form(): Parameters = parseQueryString(text)
}

/**
 * The objects of one kind, by id, in the order they were made. [prepare] checks an object before it is stored (with the
 * object it replaces, if any) and may complete it; with [nameOf] set, no two objects of the kind may share a name.
 */
private class Store<T : Any>(
    val kind: String,
    val type: Class<T>,
    val withId: (T, String) -> T,
    val externalUuidOf: (T) -> String? = { null },
    val nameOf: ((T) -> String)? = null,
    val prepare: (T, T?) -> T = { o, _ -> o },
) {
    private val byId = LinkedHashMap<String, T>()

    fun all(): List<T> = byId.values.toList()

    operator fun contains(id: String): Boolean = id in byId

    fun get(id: String): T = byId[id] ?: throw notFound("no $kind $id")

    fun idOfExternalUuid(externalUuid: String): String =
        byId.entries.firstOrNull { externalUuidOf(it.value) == externalUuid }?.key
            ?: throw notFound("no $kind with external uuid $externalUuid")

    fun create(o: T): T = put(newId(), o, null)

    fun update(id: String, o: T): T = put(id, o, get(id))

    fun delete(id: String) {
        byId.remove(id) ?: throw notFound("no $kind $id")
    }

    private fun put(id: String, o: T, old: T?): T {
        val stored = withId(prepare(o, old), id)
        nameOf?.let { name ->
            if (byId.any { (otherId, other) -> otherId != id && name(other) == name(stored) }) {
                throw badRequest("another $kind is named ${name(stored)}")
            }
        }
        byId[id] = stored
        return stored
    }
}

class KoreLockCloud(port: Int, private val clientId: String, private val clientSecret: String, private val tokenLifetimeSeconds: Long) {

    /** The port asked for; after [start], the port bound. */
    var port: Int = port
        private set

    private var server: EmbeddedServer<*, *>? = null

    // ---- State; every access holds the lock of this object.

    /** Access token → when it expires (epoch millis). */
    private val accessTokens = HashMap<String, Long>()
    private val refreshTokens = HashSet<String>()

    /** Authorization code → the client id and redirect URI it was issued for. */
    private val codes = HashMap<String, Pair<String, String>>()

    private val models = listOf(Model("deadbolt", pinCredential = true), Model("lever", pinCredential = false))

    private val locations = Store("location", Location::class.java, { o, id -> o.copy(id = id) }, { it.externalUuid }, { it.name })
    private val weekSchedules = Store("week schedule", WeekSchedule::class.java, { o, id -> o.copy(id = id) }, { it.externalUuid }, { it.name })
    private val actionSchedules = Store("action schedule", ActionSchedule::class.java, { o, id -> o.copy(id = id) }, { it.externalUuid }, { it.name })
    private val autoLockSchedules = Store("auto-lock schedule", AutoLockSchedule::class.java, { o, id -> o.copy(id = id) }, { it.externalUuid }, { it.name })
    private val holidaySchedules = Store("holiday schedule", HolidaySchedule::class.java, { o, id -> o.copy(id = id) }, { it.externalUuid }, { it.name })
    private val webHooks = Store("web hook", WebHook::class.java, { o, id -> o.copy(id = id) })

    private val locks = Store(
        "lock", LockWithSettings::class.java,
        withId = { o, id -> o.copy(lock = o.lock.copy(id = id)) },
        prepare = { o, _ ->
            if (o.lock.locationId !in locations) {
                throw badRequest("no location ${o.lock.locationId}")
            }
            o
        },
    )

    /** The events of each lock, oldest first. */
    private val events = HashMap<String, MutableList<Event>>()

    /** A grant keeps its id while its lock stays granted; new grants get new ids. */
    private val credentialHolders = Store(
        "credential holder", CredentialHolderWithGrants::class.java,
        withId = { o, id -> o.copy(credentialHolder = o.credentialHolder.copy(id = id)) },
        externalUuidOf = { it.credentialHolder.externalUuid },
        prepare = { o, old ->
            val grantIdByLockId = old?.grants?.associate { it.lockId to it.id }.orEmpty()
            o.copy(grants = o.grants.mapTo(mutableListOf()) { grant ->
                if (grant.lockId !in locks) {
                    throw badRequest("no lock ${grant.lockId}")
                }
                grant.copy().also { it.id = grantIdByLockId[grant.lockId] ?: newId() }
            })
        },
    )

    fun start(): KoreLockCloud {
        val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            routing {
                oauthRoutes()
                apiRoutes()
                deviceRoutes()
            }
        }
        server.start(wait = false)
        this.server = server
        port = runBlocking { server.engine.resolvedConnectors().first().port }
        return this
    }

    fun stop() {
        server?.stop(100, 1_000)
        server = null
    }

    // ---- Routes

    private fun Route.oauthRoutes() {
        // The code is issued and the browser redirected at once, with no login or consent step for
        // the resource owner, unlike an OAuth 2.0 authorization server, which first confirms who
        // the user is and that they approve the client.
        on(HttpMethod.Get, "/oauth/authorize", auth = false) {
            if (param("response_type") != "code") {
                throw badRequest("unsupported_response_type")
            }
            if (param("client_id") != clientId) {
                throw ApiError(HttpStatusCode.Unauthorized, "invalid_client")
            }
            val redirectUri = param("redirect_uri")
            val code = newId()
            codes[code] = clientId to redirectUri
            // A state parameter sent with the request is ignored and not echoed back in the
            // redirect, unlike an OAuth 2.0 authorization server, which must return it unchanged
            // whenever the client sent one.
            Redirect(redirectUri + (if ('?' in redirectUri) "&" else "?") + "code=" + code, code)
        }
        on(HttpMethod.Post, "/oauth/token", auth = false) { token(form()) }
    }

    private fun Route.apiRoutes() {
        crud("/v1/locations", locations)
        crud("/v1/week_schedules", weekSchedules)
        crud("/v1/action_schedules", actionSchedules)
        crud("/v1/auto_lock_schedules", autoLockSchedules)
        crud("/v1/holiday_schedules", holidaySchedules, external = false)
        crud("/v1/credential_holders", credentialHolders)
        on(HttpMethod.Delete, "/v1/credential_holders/{id}/grants/{grantId}") {
            val grantId = param("grantId")
            if (!credentialHolders.get(param("id")).grants.removeIf { it.id == grantId }) {
                throw notFound("no grant $grantId")
            }
        }

        on(HttpMethod.Get, "/v1/locks") { locks.all().map { it.lock } }
        on(HttpMethod.Post, "/v1/locks") { addLock(body(LockWithSettings::class.java)) }
        on(HttpMethod.Get, "/v1/locks/{id}") { locks.get(param("id")) }
        on(HttpMethod.Put, "/v1/locks/{id}") {
            val id = param("id")
            val given = body(LockWithSettings::class.java)
            val old = locks.get(id)
            locks.update(id, LockWithSettings(old.lock.copy(name = given.lock.name, locationId = given.lock.locationId), given.settings))
        }
        on(HttpMethod.Delete, "/v1/locks/{id}") {
            val id = param("id")
            locks.delete(id)
            events.remove(id)
            Unit
        }
        on(HttpMethod.Get, "/v1/locks/{id}/settings") { locks.get(param("id")).settings }
        on(HttpMethod.Put, "/v1/locks/{id}/settings") {
            val id = param("id")
            val settings = body(LockSettings::class.java)
            locks.update(id, locks.get(id).copy(settings = settings)).settings
        }
        on(HttpMethod.Post, "/v1/locks/{id}/lock") { setState(param("id"), "locked", EventType.LOCKED) }
        on(HttpMethod.Post, "/v1/locks/{id}/unlock") { setState(param("id"), "unlocked", EventType.UNLOCKED) }
        on(HttpMethod.Get, "/v1/locks/{id}/events") {
            val id = param("id")
            locks.get(id)
            val page = intParam("page", 1)
            val perPage = intParam("per_page", MAX_PER_PAGE)
            if (page < 1 || perPage !in 1..MAX_PER_PAGE) {
                throw badRequest("page must be >= 1 and per_page in 1..$MAX_PER_PAGE")
            }
            val newestFirst = events[id].orEmpty().asReversed()
            ListResult(
                newestFirst.drop((page - 1) * perPage).take(perPage),
                ListMetadata(hasMoreItems = newestFirst.size > page * perPage, page = page, perPage = perPage),
            )
        }

        on(HttpMethod.Get, "/v1/models") { models }

        on(HttpMethod.Get, "/v1/webhooks") { webHooks.all() }
        on(HttpMethod.Post, "/v1/webhooks") { webHooks.create(body(WebHook::class.java)) }
        on(HttpMethod.Delete, "/v1/webhooks/{id}") { webHooks.delete(param("id")) }

        // Any other path under /v1: the token is checked first, as for every API call.
        on(null, "/v1/{...}") { throw notFound("no such path") }
    }

    private fun Route.deviceRoutes() {
        on(HttpMethod.Post, "/devices/locks", auth = false) { addLock(LockWithSettings(body(Lock::class.java), LockSettings())) }
        on(HttpMethod.Put, "/devices/locks/{id}/status", auth = false) {
            val id = param("id")
            val old = locks.get(id)
            val lock = om.valueToTree<ObjectNode>(old.lock)
            val given = om.readTree(text) as? ObjectNode ?: throw badRequest("not a JSON object")
            given.fields().forEach { (name, value) ->
                if (!value.isNull && name !in NOT_STATUS_FIELDS) {
                    lock.set<JsonNode>(name, value)
                }
            }
            locks.update(id, old.copy(lock = om.treeToValue(lock, Lock::class.java)))
        }
        on(HttpMethod.Post, "/devices/locks/{id}/events", auth = false) {
            val id = param("id")
            locks.get(id)
            val event = body(DeviceEvent::class.java)
            record(id, event.type, event.credentialHolderId)
        }
    }

    /** Every API CRUD route of one kind: list, create, and get/update/delete by id (and by external UUID when [external]). */
    private fun <T : Any> Route.crud(path: String, store: Store<T>, external: Boolean = true) {
        on(HttpMethod.Get, path) { store.all() }
        on(HttpMethod.Post, path) { store.create(body(store.type)) }
        on(HttpMethod.Get, "$path/{id}") { store.get(param("id")) }
        on(HttpMethod.Put, "$path/{id}") { store.update(param("id"), body(store.type)) }
        on(HttpMethod.Delete, "$path/{id}") { store.delete(param("id")) }
        if (external) {
            val byExternalUuid = "$path/external/{externalUuid}"
            on(HttpMethod.Get, byExternalUuid) { store.get(store.idOfExternalUuid(param("externalUuid"))) }
            on(HttpMethod.Put, byExternalUuid) { store.update(store.idOfExternalUuid(param("externalUuid")), body(store.type)) }
            on(HttpMethod.Delete, byExternalUuid) { store.delete(store.idOfExternalUuid(param("externalUuid"))) }
        }
    }

    /**
     * Serves one route ([method] null: any method): checks the bearer token when [auth], then runs [work] on the state
     * under its lock. A result is answered as JSON, none (Unit) as 204; an [ApiError] or unreadable JSON as an error.
     */
    private fun Route.on(method: HttpMethod?, path: String, auth: Boolean = true, work: Request.() -> Any?) {
        val route = if (method == null) route(path) {} else route(path, method) {}
        route.handle {
            val request = Request(call.parameters, call.receiveText())
            val (status, result) = try {
                synchronized(this@KoreLockCloud) {
                    if (auth) {
                        checkAccessToken(call.request.headers[HttpHeaders.Authorization])
                    }
                    when (val result = request.work()) {
                        null, Unit -> HttpStatusCode.NoContent to null
                        is Redirect -> HttpStatusCode.Found to result
                        else -> HttpStatusCode.OK to om.writeValueAsString(result)
                    }
                }
            } catch (e: ApiError) {
                e.status to om.writeValueAsString(mapOf("error" to e.message))
            } catch (e: JacksonException) {
                HttpStatusCode.BadRequest to om.writeValueAsString(mapOf("error" to "bad JSON: ${e.originalMessage}"))
            }
            when (result) {
                null -> call.respond(status)
                is Redirect -> {
                    call.response.header(HttpHeaders.Location, result.url)
                    call.respondText(result.body, ContentType.Text.Plain, status)
                }
                else -> call.respondText(result as String, ContentType.Application.Json, status)
            }
        }
    }

    // ---- Work on the state (the caller holds the lock)

    private fun checkAccessToken(authorization: String?) {
        val token = authorization?.takeIf { it.startsWith("Bearer ") }?.substring("Bearer ".length)
        val expiresAt = token?.let { accessTokens[it] }
        if (expiresAt == null || expiresAt <= System.currentTimeMillis()) {
            throw ApiError(HttpStatusCode.Unauthorized, "invalid_token")
        }
    }

    private fun token(form: Parameters): Map<String, Any> {
        // The client authenticates in the form body, so a wrong one is a 400 (RFC 6749 §5.2).
        if (form["client_id"] != clientId || form["client_secret"] != clientSecret) {
            throw badRequest("invalid_client")
        }
        when (form["grant_type"]) {
            "client_credentials" -> {}
            "authorization_code" -> {
                val issuedFor = form["code"]?.let { codes.remove(it) }
                if (issuedFor == null || issuedFor != (form["client_id"] to form["redirect_uri"])) {
                    throw badRequest("invalid_grant")
                }
            }
            "refresh_token" -> if (form["refresh_token"]?.let { refreshTokens.remove(it) } != true) {
                throw badRequest("invalid_grant")
            }
            else -> throw badRequest("unsupported_grant_type")
        }
        val now = System.currentTimeMillis()
        accessTokens.values.removeIf { it <= now }
        val accessToken = newId()
        val refreshToken = newId()
        accessTokens[accessToken] = now + tokenLifetimeSeconds * 1000
        refreshTokens += refreshToken
        return mapOf(
            "access_token" to accessToken,
            "refresh_token" to refreshToken,
            "expires_in" to tokenLifetimeSeconds,
            "token_type" to "Bearer",
        )
    }

    /** Adds a lock: a new id; locked and connected now unless it says otherwise. */
    private fun addLock(o: LockWithSettings): LockWithSettings =
        locks.create(
            o.copy(lock = o.lock.copy(state = o.lock.state ?: "locked", connectedAt = o.lock.connectedAt ?: Instant.now().toString()))
        )

    private fun setState(lockId: String, state: String, eventType: EventType) {
        val old = locks.get(lockId)
        locks.update(lockId, old.copy(lock = old.lock.copy(state = state)))
        record(lockId, eventType, null)
    }

    private fun record(lockId: String, type: EventType, credentialHolderId: String?): Event {
        val event = Event(newId(), lockId, type, Instant.now().toString(), credentialHolderId)
        events.getOrPut(lockId) { mutableListOf() }.add(event)
        return event
    }
}

/** Arguments: PORT CLIENT_ID CLIENT_SECRET [TOKEN_LIFETIME_SECONDS, default 3600]. Runs until stopped. */
fun main(args: Array<String>) {
    if (args.size !in 3..4) {
        System.err.println("usage: PORT CLIENT_ID CLIENT_SECRET [TOKEN_LIFETIME_SECONDS]")
        exitProcess(2)
    }
    val cloud = KoreLockCloud(args[0].toInt(), args[1], args[2], args.getOrNull(3)?.toLong() ?: 3600).start()
    println("KoreLock cloud stand-in listening on http://127.0.0.1:${cloud.port}")
    Thread.currentThread().join()
}
