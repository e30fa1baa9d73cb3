/*
 * Wraps blocking HTTP calls to the KoreLock cloud in typed methods per resource, with JSON mapped
 * by Jackson. Resource methods build an encoded path and go through list, getOrNull, send, delete
 * or call, all ending in exchange. Exchange is the single place that sends the request, attaches
 * the bearer token and turns the status into a body, a null or an exception. The token state is
 * filled by authenticate, refreshToken or setAccessTokenAndRefreshToken and read by every later
 * call. Calls do not check accessTokenExpiresAtMillisWithSafetyMargin themselves; they send
 * whatever token is held.
 */
package z9.drivers.korelock.api

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.statement.bodyAsText
import io.ktor.content.TextContent
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import kotlinx.coroutines.runBlocking
import z9.drivers.korelock.api.om.ActionSchedule
import z9.drivers.korelock.api.om.AutoLockSchedule
import z9.drivers.korelock.api.om.CredentialHolderWithGrants
import z9.drivers.korelock.api.om.HolidaySchedule
import z9.drivers.korelock.api.om.ListResult
import z9.drivers.korelock.api.om.Location
import z9.drivers.korelock.api.om.Lock
import z9.drivers.korelock.api.om.LockSettings
import z9.drivers.korelock.api.om.LockWithSettings
import z9.drivers.korelock.api.om.Model
import z9.drivers.korelock.api.om.WebHook
import z9.drivers.korelock.api.om.WeekSchedule
import z9.util.Logging
import z9.webserver.HttpStatusCodeException

/**
 * Used only for the debug trace of each call in exchange.
 */
private val logger = Logging.getLogger(KoreLockApi::class.java)

/**
 * Path segments; path() encodes each one, and EXTERNAL adds a segment so that lookup goes by
 * external UUID instead of cloud id, e.g. path(V1, LOCATIONS, EXTERNAL, uuid) gives
 * /v1/locations/external/{uuid}.
 */
private const val V1 = "v1"
private const val LOCATIONS = "locations"
private const val WEEK_SCHEDULES = "week_schedules"
private const val ACTION_SCHEDULES = "action_schedules"
private const val AUTO_LOCK_SCHEDULES = "auto_lock_schedules"
private const val HOLIDAY_SCHEDULES = "holiday_schedules"
private const val CREDENTIAL_HOLDERS = "credential_holders"
private const val LOCKS = "locks"
private const val WEB_HOOKS = "webhooks"
private const val MODELS = "models"
private const val EXTERNAL = "external"

/** The token is treated as expired this long before the cloud says it expires. */
private const val TOKEN_EXPIRY_SAFETY_MARGIN_MILLIS = 30_000L

/**
 * Client of the KoreLock cloud API. Every call blocks.
 * A non-2xx answer throws [HttpStatusCodeException]; a call that gets no answer throws
 * [KoreLockApiInvocationException] with the client's exception as its cause. `get…` answers null for an absent object.
 */
class KoreLockApi(client: HttpClient, private val baseUrl: String, private val logPrefix: String) {

    /**
     * HttpClient.config returns a new client built from the given one, so the caller's client
     * keeps its own settings. A timeout surfaces as an exception that exchange wraps in
     * KoreLockApiInvocationException.
     */
    private val client: HttpClient = client.config {
        install(HttpTimeout) {
            // 30 s for a whole request and 10 s to connect.
            requestTimeoutMillis = 30_000
            connectTimeoutMillis = 10_000
        }
    }

    /**
     * Unknown properties are ignored, so extra fields in cloud answers do not fail decoding into
     * the om classes.
     */
    private val om: ObjectMapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    /**
     * Sent as the bearer token on every call while non-null; only the token methods of this class
     * change it.
     */
    var accessToken: String? = null
        private set

    /**
     * Kept when a token answer omits refresh_token; see token().
     */
    var refreshToken: String? = null
        private set

    /** Epoch millis after which the access token should no longer be used; null while no expiry is known. */
    var accessTokenExpiresAtMillisWithSafetyMargin: Long? = null
        private set

    val MAX_PER_PAGE: Int = 100

    // ---- OAuth

    fun setAccessTokenAndRefreshToken(accessToken: String, refreshToken: String) {
        this.accessToken = accessToken
        this.refreshToken = refreshToken
        // Reset to null because tokens handed in from outside come with no known lifetime; the
        // next token() answer sets it again.
        accessTokenExpiresAtMillisWithSafetyMargin = null
    }

    /** Gets tokens with the authorization_code grant when a code is given, else with client_credentials. */
    fun authenticate(clientId: String?, clientSecret: String?, authorizationCode: String?, redirectUri: String?) {
        // With a code, redirect_uri is sent only if non-null, since token() drops null values. For
        // example, code "abc" with a null redirectUri sends grant_type and code plus the client
        // fields.
        val form = if (authorizationCode != null) {
            mapOf(
                "grant_type" to "authorization_code",
                "code" to authorizationCode,
                "redirect_uri" to redirectUri,
            )
        } else {
            mapOf("grant_type" to "client_credentials")
        }
        token(clientId, clientSecret, form)
    }

    /** Gets new tokens with the refresh_token grant, using the refresh token held. */
    fun refreshToken(clientId: String?, clientSecret: String?) {
        // Throws IllegalStateException before any request when no refresh token has been set or
        // received.
        val refreshToken = checkNotNull(refreshToken) { "no refresh token" }
        token(clientId, clientSecret, mapOf("grant_type" to "refresh_token", "refresh_token" to refreshToken))
    }

    private fun token(clientId: String?, clientSecret: String?, form: Map<String, String?>) {
        // Client id and secret are merged into the form, and any null value, such as a missing
        // secret, is left out of the body rather than sent empty.
        val parameters = Parameters.build {
            (form + mapOf("client_id" to clientId, "client_secret" to clientSecret)).forEach { (name, value) ->
                if (value != null) {
                    append(name, value)
                }
            }
        }
        // Posted to /oauth/token, outside v1. A non-2xx answer throws from call before any token
        // field is assigned, so the old tokens stay in place.
        val answer = om.readTree(call(HttpMethod.Post, path("oauth", "token"), FormDataContent(parameters)))
        // Taken after the answer arrives, so the expiry is measured from receipt.
        val now = System.currentTimeMillis()
        // A missing or non-text access_token sets the token to null, so later calls go out without
        // authorization.
        accessToken = answer.text("access_token")
        // When the answer has no text refresh_token, the previous one is kept.
        refreshToken = answer.text("refresh_token") ?: refreshToken
        // expires_in is in seconds. For example, with now at 1,000,000 ms and expires_in 3600, the
        // result is 1,000,000 + 3,600,000 − 30,000 = 4,570,000. A missing or non-numeric value
        // leaves null.
        accessTokenExpiresAtMillisWithSafetyMargin = answer.get("expires_in")?.takeIf { it.isNumber }?.let {
            now + it.asLong() * 1000 - TOKEN_EXPIRY_SAFETY_MARGIN_MILLIS
        }
    }

    /**
     * Null when the field is absent or not a JSON string; a number is not turned into text.
     */
    private fun JsonNode.text(name: String): String? = get(name)?.takeIf { it.isTextual }?.asText()

    // ---- Locks

    /** Every lock of the account, with its status. */
    val allLock: List<Lock>
        get() = list(path(V1, LOCKS))

    /** Every lock of the account with its settings. */
    val allLockWithSettings: List<LockWithSettings>
        get() = allLock.mapNotNull { lock ->
            getOrNull<LockSettings>(path(V1, LOCKS, lock.id!!, "settings"))?.let { LockWithSettings(lock, it) }
        }

    /**
     * Reads /v1/locks/{id} directly as a LockWithSettings, whereas allLockWithSettings fetches
     * each lock's settings by a separate call; null on 404.
     */
    fun getLockWithSettings(id: String): LockWithSettings? = getOrNull(path(V1, LOCKS, id))

    /**
     * The answer is the cloud's copy of the object after the change, decoded into the same type.
     */
    fun updateLockWithSettings(id: String, o: LockWithSettings): LockWithSettings = send(HttpMethod.Put, path(V1, LOCKS, id), o)

    fun createLockWithSettings(o: LockWithSettings): LockWithSettings = send(HttpMethod.Post, path(V1, LOCKS), o)

    fun deleteLockWithSettings(id: String) = delete(path(V1, LOCKS, id))

    fun updateLockSettings(lockId: String, settings: LockSettings): LockSettings =
        send(HttpMethod.Put, path(V1, LOCKS, lockId, "settings"), settings)

    /**
     * The answer body is ignored; only a failing status or a missing answer throws.
     */
    fun lock(lockId: String) {
        call(HttpMethod.Post, path(V1, LOCKS, lockId, "lock"))
    }

    fun unlock(lockId: String) {
        call(HttpMethod.Post, path(V1, LOCKS, lockId, "unlock"))
    }

    /** One page (1-based) of a lock's events, newest first. */
    fun getPageEvent(lockId: String, page: Int, perPage: Int): ListResult =
        om.readValue(call(HttpMethod.Get, path(V1, LOCKS, lockId, "events") + "?page=$page&per_page=$perPage"), ListResult::class.java)

    val allModel: List<Model>
        get() = list(path(V1, MODELS))

    // ---- Web hooks

    fun getAllWebHook(): List<WebHook> = list(path(V1, WEB_HOOKS))

    /**
     * Answers the web hook as created by the cloud, with the id it assigned.
     */
    fun createWebHook(webHook: WebHook): WebHook = send(HttpMethod.Post, path(V1, WEB_HOOKS), webHook)

    fun deleteWebHook(id: String) = delete(path(V1, WEB_HOOKS, id))

    // ---- Locations

    val allLocation: List<Location>
        get() = list(path(V1, LOCATIONS))

    fun getLocation(id: String): Location? = getOrNull(path(V1, LOCATIONS, id))

    /**
     * Looks up by the externalUuid stored on the object, such as a synthetic UUID, rather than by
     * cloud id; null on 404.
     */
    fun getLocationByExternalUuid(externalUuid: String): Location? = getOrNull(path(V1, LOCATIONS, EXTERNAL, externalUuid))

    fun updateLocation(id: String, o: Location): Location = send(HttpMethod.Put, path(V1, LOCATIONS, id), o)

    fun updateLocationByExternalUuid(externalUuid: String, o: Location): Location =
        send(HttpMethod.Put, path(V1, LOCATIONS, EXTERNAL, externalUuid), o)

    fun createLocation(o: Location): Location = send(HttpMethod.Post, path(V1, LOCATIONS), o)

    fun deleteLocation(id: String) = delete(path(V1, LOCATIONS, id))

    fun deleteLocationByExternalUuid(externalUuid: String) = delete(path(V1, LOCATIONS, EXTERNAL, externalUuid))

    // ---- Week schedules

    val allWeekSchedule: List<WeekSchedule>
        get() = list(path(V1, WEEK_SCHEDULES))

    fun getWeekSchedule(id: String): WeekSchedule? = getOrNull(path(V1, WEEK_SCHEDULES, id))

    fun getWeekScheduleByExternalUuid(externalUuid: String): WeekSchedule? =
        getOrNull(path(V1, WEEK_SCHEDULES, EXTERNAL, externalUuid))

    fun updateWeekSchedule(id: String, o: WeekSchedule): WeekSchedule = send(HttpMethod.Put, path(V1, WEEK_SCHEDULES, id), o)

    fun updateWeekScheduleByExternalUuid(externalUuid: String, o: WeekSchedule): WeekSchedule =
        send(HttpMethod.Put, path(V1, WEEK_SCHEDULES, EXTERNAL, externalUuid), o)

    fun createWeekSchedule(o: WeekSchedule): WeekSchedule = send(HttpMethod.Post, path(V1, WEEK_SCHEDULES), o)

    fun deleteWeekSchedule(id: String) = delete(path(V1, WEEK_SCHEDULES, id))

    fun deleteWeekScheduleByExternalUuid(externalUuid: String) = delete(path(V1, WEEK_SCHEDULES, EXTERNAL, externalUuid))

    // ---- Action schedules

    val allActionSchedule: List<ActionSchedule>
        get() = list(path(V1, ACTION_SCHEDULES))

    fun getActionSchedule(id: String): ActionSchedule? = getOrNull(path(V1, ACTION_SCHEDULES, id))

    fun getActionScheduleByExternalUuid(externalUuid: String): ActionSchedule? =
        getOrNull(path(V1, ACTION_SCHEDULES, EXTERNAL, externalUuid))

    fun updateActionSchedule(id: String, o: ActionSchedule): ActionSchedule =
        send(HttpMethod.Put, path(V1, ACTION_SCHEDULES, id), o)

    fun updateActionScheduleByExternalUuid(externalUuid: String, o: ActionSchedule): ActionSchedule =
        send(HttpMethod.Put, path(V1, ACTION_SCHEDULES, EXTERNAL, externalUuid), o)

    fun createActionSchedule(o: ActionSchedule): ActionSchedule = send(HttpMethod.Post, path(V1, ACTION_SCHEDULES), o)

    fun deleteActionSchedule(id: String) = delete(path(V1, ACTION_SCHEDULES, id))

    fun deleteActionScheduleByExternalUuid(externalUuid: String) =
        delete(path(V1, ACTION_SCHEDULES, EXTERNAL, externalUuid))

    // ---- Auto-lock schedules

    val allAutoLockSchedule: List<AutoLockSchedule>
        get() = list(path(V1, AUTO_LOCK_SCHEDULES))

    fun getAutoLockSchedule(id: String): AutoLockSchedule? = getOrNull(path(V1, AUTO_LOCK_SCHEDULES, id))

    fun getAutoLockScheduleByExternalUuid(externalUuid: String): AutoLockSchedule? =
        getOrNull(path(V1, AUTO_LOCK_SCHEDULES, EXTERNAL, externalUuid))

    fun updateAutoLockSchedule(id: String, o: AutoLockSchedule): AutoLockSchedule =
        send(HttpMethod.Put, path(V1, AUTO_LOCK_SCHEDULES, id), o)

    fun updateAutoLockScheduleByExternalUuid(externalUuid: String, o: AutoLockSchedule): AutoLockSchedule =
        send(HttpMethod.Put, path(V1, AUTO_LOCK_SCHEDULES, EXTERNAL, externalUuid), o)

    fun createAutoLockSchedule(o: AutoLockSchedule): AutoLockSchedule = send(HttpMethod.Post, path(V1, AUTO_LOCK_SCHEDULES), o)

    fun deleteAutoLockSchedule(id: String) = delete(path(V1, AUTO_LOCK_SCHEDULES, id))

    fun deleteAutoLockScheduleByExternalUuid(externalUuid: String) =
        delete(path(V1, AUTO_LOCK_SCHEDULES, EXTERNAL, externalUuid))

    // ---- Holiday schedules

    val allHolidaySchedule: List<HolidaySchedule>
        get() = list(path(V1, HOLIDAY_SCHEDULES))

    /**
     * Holiday schedules have only list, create, update by id and delete by id, with no lookup by
     * external UUID.
     */
    fun createHolidaySchedule(o: HolidaySchedule): HolidaySchedule = send(HttpMethod.Post, path(V1, HOLIDAY_SCHEDULES), o)

    fun updateHolidaySchedule(id: String, o: HolidaySchedule): HolidaySchedule =
        send(HttpMethod.Put, path(V1, HOLIDAY_SCHEDULES, id), o)

    fun deleteHolidaySchedule(id: String) = delete(path(V1, HOLIDAY_SCHEDULES, id))

    // ---- Credential holders with their grants (a PUT replaces the grant list)

    val allCredentialHolderWithGrants: List<CredentialHolderWithGrants>
        get() = list(path(V1, CREDENTIAL_HOLDERS))

    fun getCredentialHolderWithGrants(id: String): CredentialHolderWithGrants? = getOrNull(path(V1, CREDENTIAL_HOLDERS, id))

    fun getCredentialHolderWithGrantsByExternalUuid(externalUuid: String): CredentialHolderWithGrants? =
        getOrNull(path(V1, CREDENTIAL_HOLDERS, EXTERNAL, externalUuid))

    fun updateCredentialHolderWithGrants(id: String, o: CredentialHolderWithGrants): CredentialHolderWithGrants =
        send(HttpMethod.Put, path(V1, CREDENTIAL_HOLDERS, id), o)

    fun updateCredentialHolderWithGrantsByExternalUuid(externalUuid: String, o: CredentialHolderWithGrants): CredentialHolderWithGrants =
        send(HttpMethod.Put, path(V1, CREDENTIAL_HOLDERS, EXTERNAL, externalUuid), o)

    fun createCredentialHolderWithGrants(o: CredentialHolderWithGrants): CredentialHolderWithGrants =
        send(HttpMethod.Post, path(V1, CREDENTIAL_HOLDERS), o)

    fun deleteCredentialHolderWithGrants(id: String) = delete(path(V1, CREDENTIAL_HOLDERS, id))

    fun deleteCredentialHolderWithGrantsByExternalUuid(externalUuid: String) =
        delete(path(V1, CREDENTIAL_HOLDERS, EXTERNAL, externalUuid))

    /**
     * Removes a single grant of a holder without a PUT of the whole holder.
     */
    fun deleteGrant(credentialHolderId: String, grantId: String) =
        delete(path(V1, CREDENTIAL_HOLDERS, credentialHolderId, "grants", grantId))

    // ---- HTTP

    /** The path of a call: the segments, each encoded, joined with "/". */
    private fun path(vararg segments: String): String =
        segments.joinToString("/", prefix = "/") { it.encodeURLPathPart() }

    /**
     * Reads the body as a JSON array of T. Reified T keeps the element type, so elements become T
     * rather than maps. An empty array gives an empty list.
     */
    private inline fun <reified T> list(path: String): List<T> =
        om.readValue(call(HttpMethod.Get, path), jacksonTypeRef<List<T>>())

    /**
     * Only a 404 becomes null; any other non-2xx status still throws.
     */
    private inline fun <reified T> getOrNull(path: String): T? =
        exchange(HttpMethod.Get, path, null, nullIfAbsent = true)?.let { om.readValue(it, T::class.java) }

    /**
     * Writes o with the same mapper that reads the answer, so both directions use the same field
     * naming.
     */
    private inline fun <reified T> send(method: HttpMethod, path: String, o: T): T =
        om.readValue(call(method, path, TextContent(om.writeValueAsString(o), ContentType.Application.Json)), T::class.java)

    /**
     * The answer body is ignored.
     */
    private fun delete(path: String) {
        call(HttpMethod.Delete, path)
    }

    /**
     * The !! cannot fail here, because exchange answers null only when nullIfAbsent is true.
     */
    private fun call(method: HttpMethod, path: String, body: Any? = null): String =
        exchange(method, path, body, nullIfAbsent = false)!!

    /** Makes one call and answers its body; null for a 404 when [nullIfAbsent]. */
    private fun exchange(method: HttpMethod, path: String, body: Any?, nullIfAbsent: Boolean): String? {
        // The check skips building the string when debug is off; only the method and path are
        // logged, never bodies or the token.
        if (logger.isDebugEnabled) {
            logger.debug(logPrefix + method.value + " " + path)
        }
        val (status, text) = try {
            // runBlocking parks the calling thread until the response is read, which is what makes
            // every public method blocking.
            runBlocking {
                // trimEnd drops any trailing slash of baseUrl, because path always starts with
                // one; a base ending in "/" plus "/v1/locks" would otherwise give a double slash.
                val response = client.request(baseUrl.trimEnd('/') + path) {
                    this.method = method
                    // With no token held, the request goes out with no Authorization header.
                    accessToken?.let { bearerAuth(it) }
                    // FormDataContent and TextContent each carry their own content type, so none
                    // is set here.
                    if (body != null) {
                        setBody(body)
                    }
                }
                // The body is read inside runBlocking, while the response is still open.
                response.status to response.bodyAsText()
            }
        } catch (e: Exception) {
            throw KoreLockApiInvocationException("${method.value} $path: $e", e)
        }
        // A 404 on a call with nullIfAbsent false falls through to the error below.
        if (status == HttpStatusCode.NotFound && nullIfAbsent) {
            return null
        }
        if (!status.isSuccess()) {
            // The body text goes into the message, so the cloud's own error description is kept
            // with the status.
            throw HttpStatusCodeException(status.value, "${method.value} $path: $text")
        }
        return text
    }
}
