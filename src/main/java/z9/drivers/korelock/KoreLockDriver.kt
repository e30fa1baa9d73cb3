/*
 * Keeps local sites, schedules, holidays, credentials, privileges and doors in step with a
 * KoreLock lock cloud through KoreLockApi. It also brings remote locks, lock state and lock events
 * back into the local database. run builds the OAuth helper, and doConnect authenticates and
 * installs the api and a Domain2KoreLock converter. doLoadCache fills a KoreLockApiCache, and
 * doConnectSync turns domain objects into ApiSyncTaskElements, deletes first, that
 * executeSyncTaskElement hands to per-type SyncAdapters. Each adapter writes the remote object and
 * then the cache, keyed by a synthetic UUID derived from the local unid or by the remote id. Door
 * actions run as tasks queued on the executor.
 */
package z9.drivers.korelock

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException

import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.atomic.AtomicInteger

import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.CommOfflineReasonException
import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.OauthDriverHelper
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.korelock.api.KoreLockApi
import z9.drivers.korelock.api.KoreLockApiInvocationException
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevAuthenticationType
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.types.Controller
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.util.NullSafe
import z9.webserver.HttpStatusCodeException
import java.net.HttpURLConnection
import kotlin.time.Duration.Companion.seconds
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.apisync.ApiSyncTaskElement
import z9.om.ObjPropertyAuto
import z9.om.sched.Hol
import z9.om.sched.Sched
import z9.om.sync.SyncStateElement
import z9.xml.SchedRef
import java.util.HashSet
import z9.drivers.korelock.api.om.LockWithSettings
import z9.om.Site
import java.util.Date
import z9.db.commondata.CommonDoorModes
import z9.drivers.korelock.api.om.Location
import z9.drivers.korelock.om.KoreLockDoorDevModConfig
import z9.drivers.korelock.om.KoreLockNfc
import z9.drivers.korelock.om.KoreLockWakeWifi
import z9.meta.ObjectModel
import z9.om.Account
import z9.om.dev.DevType
import z9.om.dev.types.Door
import z9.om.loc.StreetAddr
import z9.util.Logging
import z9.validation.HeadlessValidationMgr
import z9.xml.AccountRef
import z9.xml.DoorRef
import z9.xml.SiteRef
import z9.drivers.korelock.api.om.ActionSchedule
import z9.drivers.korelock.api.om.ActionScheduleForDays
import z9.drivers.korelock.api.om.AutoLockSchedule
import z9.drivers.korelock.api.om.AutoLockScheduleForDays
import z9.drivers.korelock.api.om.AutoLockSchedulePair
import z9.drivers.korelock.api.om.CredentialHolder
import z9.drivers.korelock.api.om.CredentialHolderWithGrants
import z9.drivers.korelock.api.om.WeekSchedule
import z9.drivers.korelock.api.om.WeekScheduleIntervals
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivType
import z9.om.dev.Dev
import z9.xml.CredRef
import z9.xml.DoorAccessPrivRef
import z9.drivers.korelock.api.om.Grant
import z9.drivers.korelock.api.om.LockSettings
import z9.drivers.korelock.api.om.HolidaySchedule
import z9.om.sched.HolCal
import z9.drivers.sync.SyncUpdateSpec
import org.joda.time.DateTime
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.BatteryStateDelta
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.CookedValueDelta
import z9.db.devstatedelta.DataDelta
import z9.db.devstatedelta.RawValueDelta
import z9.om.dev.state.ActivityState
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.xml.DevRef
import java.util.WeakHashMap
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.drivers.DriverBase
import z9.drivers.korelock.api.om.Event
import z9.drivers.korelock.api.om.ListResult
import z9.om.dev.actions.DoorModeDevActionParams
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.evt.Evt
import io.ktor.client.engine.cio.endpoint
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import z9.drivers.korelock.api.om.EventType
import z9.drivers.korelock.api.om.WebHook
import z9.om.dev.types.DoorModeStaticState
import z9.tools.Z9HealthCheck
import z9.util.SSLUtil
import z9.drivers.korelock.api.om.Lock

/**
 * Shared by the driver, its queued tasks and its sync adapters, and also handed to the base class
 * constructor, so all output of this driver ends up under one logger name.
 */
private val logger = Logging.getLogger(KoreLockDriver::class.java)

/**
 * [KoreLockApi] sync-driver.
 *
 * - [Site.externalId] is the [Location.id]
 * - [Door.externalId] is the KoreLock lock id
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class KoreLockDriver(devStatePollInterval: Int = 300_000) :
    ApiSyncDriverBase<KoreLockApi, KoreLockApiCache, Domain2KoreLock, UnusedApiSyncSelectiveDeleteIterator, KoreLockPollEvtsIterator, KoreLockControllerStateExtension>(
        DevPlatform.KORELOCK,
        "KoreLock Driver",
        DevMod.IO_CONTROLLER_KORELOCK_API,
        arrayOf(
            SyncObjType.SITE,
            SyncObjType.SCHED,
            SyncObjType.HOL,
            SyncObjType.HOLCAL,
            SyncObjType.HOL_TYPE,
            SyncObjType.CRED,
            SyncObjType.DEV,
            SyncObjType.PRIV,
        ),
        setOf(
            SyncObjSubType.CRED_DOOR,
            SyncObjSubType.PRIV_DOOR,
            SyncObjSubType.DATA_FORMAT_BINARY,
            SyncObjSubType.DATA_LAYOUT_BASIC,
            SyncObjSubType.DEV_DOOR,
        ),
        mapOf(
            SyncObjType.DEV to 100,
            SyncObjType.CRED to 100,
        ),
        DevPlatform.KORELOCK,
        900_000,
        devStatePollInterval,
        logger,
        false,
        1024,
        null
    ) {

    // Built once per driver instance. doConnect picks this client only when the base URL is https
    // on localhost, as decided by isHttpsLocalHost; every other base URL goes through client.
    private val clientTrustAllCerts: HttpClient = clientTrustAllCerts()

    // Assigned in run and read by doConnect and doMaintainConnect. run must therefore have
    // executed before the first connect, or the lateinit access throws
    // UninitializedPropertyAccessException.
    private lateinit var oauthDriverHelper: OauthDriverHelper

    // Counts API health-check failures in a row. It is atomic because the check runs inside
    // CompletableFuture.runAsync on a pool thread, and it goes back to zero on the first success.
    private val consecutiveApiHealthCheckFailures = AtomicInteger(0)

    // Read from config on every access; a missing value gives one thread.
    val numExecutorThreads: Int
        get() = daemonGlobals.daemonConfig.koreLockDriverConfig.numExecutorThreads ?: 1

    // The base run is called before anything else. The OAuth helper built afterwards is what
    // doConnect and doMaintainConnect use to obtain client id, secret, authorization code and
    // redirect URI.
    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        super.run(daemonGlobals, threadGroup)

        val driverConfig = daemonGlobals.daemonConfig.koreLockDriverConfig

        // Declared outside the run block so the trimmed value can be used after it; the block only
        // keeps the temporary publicUrl local.
        val webAppPublicUrl: String?
        run {
            val publicUrl = daemonGlobals.daemonConfig.webAppConfig.publicUrl
            // A public URL ending in a slash loses exactly one trailing slash, so the redirect
            // path appended below is joined with a single slash. A URL ending in two slashes still
            // keeps one.
            webAppPublicUrl = if (publicUrl != null && publicUrl.endsWith("/")) {
                publicUrl.substring(0, publicUrl.length - 1)
            } else {
                publicUrl
            }
        }
        // Without a configured public URL there is no redirect URI, and the helper receives null
        // for it.
        val redirectUri = if (webAppPublicUrl == null) null else "$webAppPublicUrl/oauth-redirected-from-korelock.html"

        // Defaults to the authorization-code flow. Only an explicit false selects client
        // credentials, which is the one case that logs the warning below.
        val useAuthorizationCode = driverConfig.useAuthorizationCode ?: true
        if (!useAuthorizationCode) {
            logger.warn("Using client credentials OAuth flow - this is a security risk unless the API client is restricted to only accessing resources for the intended KoreLock account.")
        }

        // A new helper is built on every run call, replacing any earlier one. It receives the
        // client id and secret from driver config, the chosen flow and the redirect URI worked out
        // above.
        oauthDriverHelper = OauthDriverHelper(
            logger,
            dbFacade,
            true,
            driverConfig.apiClientId,
            driverConfig.apiClientSecret,
            useAuthorizationCode,
            redirectUri
        )
    }

    /** Connects to the controller's API, reusing saved OAuth tokens when available,
     * and stores the authenticated api on the controller state. */
    override fun doConnect(controllerState: ControllerState) {
        // Driver config is read fresh on each connect, so a changed apiUrl takes effect at the
        // next connection attempt.
        val driverConfig = daemonGlobals.daemonConfig.koreLockDriverConfig

        // The extension is created once per controller state and then kept across reconnects. Its
        // token copies and loadTokensFromDb flag therefore survive failed attempts.
        if (controllerState.ext == null) {
            controllerState.ext = KoreLockControllerStateExtension()
        }
        val ext = controllerState.ext!!

        // The base URL comes from one of two sources. A blank controller address means the cloud
        // API: the configured apiUrl, or the built-in default when that is unset.
        val baseUrl: String
        if (NullSafe.isNullOrBlank(controllerState.controllerAddress)) {
            baseUrl = driverConfig.apiUrl ?: "https://api.korelock.com"
        } else {
            val protocol = if (controllerState.controllerDisableEncryption) {
                "http"
            } else {
                "https"
            }
            // A null or zero port leaves the port suffix out, so the scheme's default port
            // applies.
            val portStr = if (controllerState.controllerPort == null || controllerState.controllerPort == 0) {
                ""
            } else {
                ":${controllerState.controllerPort}"
            }
            baseUrl = "$protocol://${controllerState.controllerAddress}$portStr"
        }
        // Controllers with no authentication type are treated as CLIENT_ID_SECRET. That type never
        // reads saved tokens, never saves them, and always takes the full authenticate path.
        val controllerAuthenticationType = controllerState.controllerAuthenticationType ?: DevAuthenticationType.CLIENT_ID_SECRET

        val accessTokenFromDb: String?
        val refreshTokenFromDb: String?
        if (controllerAuthenticationType == DevAuthenticationType.OAUTH) {
            // Tokens cached on the extension from an earlier connect are preferred over the
            // database. They are erased in memory on a 400, so a later attempt stops reusing them.
            if (ext.accessTokenFromDb != null) {
                accessTokenFromDb = ext.accessTokenFromDb
                refreshTokenFromDb = ext.refreshTokenFromDb
                logger.info(controllerState.logPrefix + "accessTokenFromDb: using from memory cache: " + "********")
                logger.info(controllerState.logPrefix + "refreshTokenFromDb: using from memory cache: " + "********")
            } else {
                // The flag is cleared before the read, so while it stays false later connects
                // without cached tokens skip the database. A read that finds no tokens is
                // therefore not repeated.
                if (ext.loadTokensFromDb) {
                    ext.loadTokensFromDb = false

                    // Load credentials from database
                    var accessToken: String? = null
                    var refreshToken: String? = null
                    // A private session opened just for this read and closed in finally, whatever
                    // happens inside.
                    val session = dbFacade.openSessionNoCache()
                    try {
                        // A controller missing from the database makes doConnect return without
                        // setting api or domain2api; finally still closes the session.
                        val controller = session.get(Controller::class.java, controllerState.controllerUnid)
                        if (controller == null) {
                            logger.warn(controllerState.logPrefix + "Controller not in database")
                            return
                        } else {
                            // encryptionKeyRef holds the access token and encryptionKeyRefNext the
                            // refresh token. Each is stored as the bytes of an encryption key
                            // record and decoded as US-ASCII, and either may be absent, leaving
                            // that token null.
                            controller.controllerConfig.encryptionKeyRef?.let { encryptedAccessToken ->
                                dbFacade.loadEncryptionKey(session, encryptedAccessToken)?.let { encryptionKey ->
                                    accessToken = String(encryptionKey.bytes, Charsets.US_ASCII)
                                    // The token value is masked in the log, and the trace line is
                                    // written only on the first connection attempt so retries stay
                                    // quiet.
                                    if (controllerState.connectionAttempts == 0) {
                                        if (logger.isTraceEnabled) {
                                            logger.trace(controllerState.logPrefix + "accessTokenFromDb: " + "********")
                                        }
                                    }
                                }
                            }
                            controller.controllerConfig.encryptionKeyRefNext?.let { encryptedRefreshToken ->
                                dbFacade.loadEncryptionKey(session, encryptedRefreshToken)?.let { encryptionKey ->
                                    refreshToken = String(encryptionKey.bytes, Charsets.US_ASCII)
                                    if (controllerState.connectionAttempts == 0) {
                                        if (logger.isTraceEnabled) {
                                            logger.trace(controllerState.logPrefix + "refreshTokenFromDb: " + "********")
                                        }
                                    }
                                }
                            }
                        }
                    } finally {
                        DbFacade.closeSession(logger, session)
                    }
                    // Null here when either reference or its key record was missing; the refresh
                    // path below then does not apply.
                    accessTokenFromDb = accessToken
                    refreshTokenFromDb = refreshToken
                } else {
                    accessTokenFromDb = null
                    refreshTokenFromDb = null
                }
            }
        } else {
            accessTokenFromDb = null
            refreshTokenFromDb = null
        }

        // Only https on localhost gets the client that accepts any certificate. Plain http and
        // every remote host use client.
        val httpClient = if (isHttpsLocalHost(baseUrl)) {
            // Do not use security risk of clientTrustAllCerts unless connecting to local host.
            clientTrustAllCerts
        } else {
            client
        }
        // A new api object per connect, bound to the chosen HTTP client and base URL; it holds its
        // own access and refresh tokens.
        val api = KoreLockApi(httpClient, baseUrl, controllerState.logPrefix)
        // Fetched before choosing a path, because both the token refresh and the full authenticate
        // need the client id and secret. The last argument is true only on the first attempt.
        val authenticationCredentials =
            oauthDriverHelper.getOauthAuthenticationCredentials(
                controllerState.controllerUnid,
                controllerAuthenticationType,
                controllerState.controllerUsername,
                controllerState.controllerPassword,
                null,
                controllerState.logPrefix,
                controllerState.connectionAttempts == 0
            )
        // The refresh path needs both saved tokens and no controller password. A password present
        // sends control to the full authenticate branch, even when tokens were found.
        if (accessTokenFromDb != null
            && refreshTokenFromDb != null
            && controllerState.controllerPassword == null
        ) {
            if (controllerState.connectionAttempts == 0) {
                logger.info(controllerState.logPrefix + "Connecting to $baseUrl with saved tokens")
                if (logger.isTraceEnabled) {
                    logger.trace(controllerState.logPrefix + " clientId=${authenticationCredentials.clientId}")
                }
            }
            // Seeds the api with the saved pair so refreshToken can exchange the refresh token for
            // new ones.
            api.setAccessTokenAndRefreshToken(accessTokenFromDb, refreshTokenFromDb)
            // On success the api holds fresh tokens, which are cached and persisted after both
            // branches below.
            try {
                api.refreshToken(
                    authenticationCredentials.clientId,
                    authenticationCredentials.clientSecret,
                )
            } catch (e: KoreLockApiInvocationException) {
                // A transport failure carried as the cause is mapped to a CommOfflineReason when
                // toCommOfflineReason knows one; any other cause is rethrown unchanged.
                val commOfflineReason = toCommOfflineReason(e.cause)
                if (commOfflineReason != null) {
                    throw CommOfflineReasonException(commOfflineReason, e)
                }
                throw e
            } catch (e: HttpStatusCodeException) {
                // A 400 on refresh under OAUTH is taken as rejected tokens. The cached copies are
                // erased in memory only, so the next attempt does not reuse them, and the
                // controller is reported offline for AUTHENTICATION.
                if (e.statusCode == HttpURLConnection.HTTP_BAD_REQUEST && controllerAuthenticationType == DevAuthenticationType.OAUTH) {
                    logger.info(controllerState.logPrefix + "authenticate: erasing accessToken and refreshToken on Controller (in memory only) due to authenticationType=OAUTH, statusCode=${e.statusCode}")
                    ext.accessTokenFromDb = null
                    ext.refreshTokenFromDb = null
                    logger.info(controllerState.logPrefix + "authenticate: statusCode=${e.statusCode}, rethrowing as CommOfflineReasonException")
                    throw CommOfflineReasonException(CommOfflineReason.AUTHENTICATION, e)
                } else {
                    // Status codes other than 400, or a 400 outside OAUTH, go through the same
                    // cause mapping as transport errors.
                    val commOfflineReason = toCommOfflineReason(e.cause)
                    if (commOfflineReason != null) {
                        throw CommOfflineReasonException(commOfflineReason, e)
                    }
                    throw e
                }
            }
        } else {
            // Full authentication branch: used when tokens are missing, when a password is set, or
            // for non-OAUTH controllers.
            if (controllerState.connectionAttempts == 0) {
                logger.info(controllerState.logPrefix + "Connecting to $baseUrl")
                if (logger.isTraceEnabled) {
                    logger.trace(controllerState.logPrefix + " clientId=${authenticationCredentials.clientId}")
                }
            }
            try {
                // Log which OAuth flow is being used
                if (logger.isDebugEnabled) {
                    // The debug lines label a null authorizationCode as the client_credentials
                    // flow and a non-null one as authorization_code.
                    val oauthFlow = if (authenticationCredentials.authorizationCode != null) "authorization_code" else "client_credentials"
                    logger.debug(controllerState.logPrefix + "authenticate: Using OAuth flow type: $oauthFlow")
                    if (authenticationCredentials.authorizationCode != null) {
                        logger.debug(controllerState.logPrefix + "authenticate: Authorization code flow - will authenticate with user-specific access token")
                    } else {
                        logger.debug(controllerState.logPrefix + "authenticate: Client credentials flow - will authenticate with client-level access token (CAUTION: may access broader scope than intended)")
                    }
                }

                // The redirect URI sent here is the one passed to the helper in run.
                api.authenticate(
                    authenticationCredentials.clientId,
                    authenticationCredentials.clientSecret,
                    authenticationCredentials.authorizationCode,
                    authenticationCredentials.redirectUri,
                )
            } catch (e: KoreLockApiInvocationException) {
                // The error-level log is written only when exactly the tenth attempt times out. A
                // long outage therefore logs one error instead of one per retry.
                if (controllerState.connectionAttempts == 10
                    && (e.cause is HttpRequestTimeoutException || e.cause is ConnectTimeoutException)
                ) {
                    logger.error(controllerState.logPrefix + "authenticate: connectionAttempts=${controllerState.connectionAttempts}, unable to connect: $e", e)
                }
                val commOfflineReason = toCommOfflineReason(e.cause)
                if (commOfflineReason != null) {
                    throw CommOfflineReasonException(commOfflineReason, e)
                }
                throw e
            } catch (e: HttpStatusCodeException) {
                // A 400 while an authorization code is in use under OAUTH clears the controller
                // password through the helper. The in-memory password is dropped only when the
                // helper reports success, and the controller goes offline for AUTHENTICATION.
                if (e.statusCode == HttpURLConnection.HTTP_BAD_REQUEST
                    && controllerAuthenticationType == DevAuthenticationType.OAUTH
                    && authenticationCredentials.authorizationCode != null
                ) {
                    logger.info(controllerState.logPrefix + "authenticate: erasing password (auth) on Controller due to authenticationType=OAUTH, statusCode=${e.statusCode}")
                    if (oauthDriverHelper.clearPasswordOnController(controllerState.controllerUnid, controllerState.logPrefix)
                        && controllerState.controllerPassword != null
                    ) {
                        controllerState.controllerPassword = null
                    }
                    logger.info(controllerState.logPrefix + "authenticate: statusCode=${e.statusCode}, rethrowing as CommOfflineReasonException")
                    throw CommOfflineReasonException(CommOfflineReason.AUTHENTICATION, e)
                } else {
                    // Any other status error is mapped by cause or rethrown as is.
                    val commOfflineReason = toCommOfflineReason(e.cause)
                    if (commOfflineReason != null) {
                        throw CommOfflineReasonException(commOfflineReason, e)
                    }
                    throw e
                }
            }
        }

        // After a successful connect under OAUTH both tokens are cached on the extension and
        // persisted. The password is dropped from memory only when the save succeeds, so after a
        // failed save it is still there for the next attempt.
        if (controllerAuthenticationType == DevAuthenticationType.OAUTH) {
            val accessToken = api.accessToken
            val refreshToken = api.refreshToken
            if (accessToken != null && refreshToken != null) {
                ext.accessTokenFromDb = accessToken
                ext.refreshTokenFromDb = refreshToken
                if (oauthDriverHelper.saveAccessTokenAndRefreshToken(
                        controllerState.controllerUnid,
                        controllerState.logPrefix,
                        accessToken,
                        refreshToken
                    )
                ) {
                    // Now that tokens are saved to the Controller object, the password is no longer needed
                    if (controllerState.controllerPassword != null) {
                        controllerState.controllerPassword = null
                    }
                }
            }
        }
        // Logged only on the first attempt, matching the other first-attempt logging in this
        // method.
        if (controllerState.connectionAttempts == 0) {
            logger.info(controllerState.logPrefix + "Connected.")
        }

        // The api is installed only after authentication succeeded. An exception anywhere above
        // leaves this assignment unreached.
        controllerState.api = api
        // The converter is rebuilt on each connect with the controller's current default time zone
        // and log prefix.
        controllerState.domain2api = Domain2KoreLock(controllerState.defaultTimeZone, controllerState.logPrefix)
    }

    private fun isHttpsLocalHost(url: String): Boolean {
        // The scheme must be exactly https and the host localhost, compared ignoring case. A URL
        // that fails to parse counts as not local.
        return try {
            val uri = URI(url)
            uri.scheme == "https" && "localhost".equals(uri.host, ignoreCase = true)
        } catch (e: URISyntaxException) {
            false
        }
    }

    // Requires the api and extension that a completed doConnect installs.
    override fun doMaintainConnect(controllerState: ControllerState) {
        val api = controllerState.api!!
        val ext = controllerState.ext!!
        // No expiry time known, so there is nothing to maintain.
        val accessTokenExpiresAtMillis = api.accessTokenExpiresAtMillisWithSafetyMargin ?: return

        val now = System.currentTimeMillis()
        // Re-authenticates when the expiry, already reduced by the api's safety margin, falls
        // within the next 10 seconds. With expiry at now plus 8000 ms, 8000 is at most 10000 so it
        // re-authenticates; at now plus 15000 it waits.
        val reAuthenticateInAdvanceOfExpires = 10.seconds.inWholeMilliseconds.toInt()
        if (accessTokenExpiresAtMillis <= now + reAuthenticateInAdvanceOfExpires) {
            logger.info(controllerState.logPrefix + "doMaintainConnect: re-authenticating")

            // Uses the same default as doConnect, so the refresh branch below runs only for
            // controllers explicitly set to OAUTH.
            val authenticationType = controllerState.controllerAuthenticationType ?: DevAuthenticationType.CLIENT_ID_SECRET
            val oauthAuthenticationCredentials = oauthDriverHelper.getOauthAuthenticationCredentials(
                controllerState.controllerUnid!!,
                authenticationType,
                controllerState.controllerUsername,
                controllerState.controllerPassword,
                null,
                controllerState.logPrefix,
                controllerState.connectionAttempts == 0

            )

            // OAUTH controllers refresh with the stored refresh token; every other type repeats
            // the full authentication.
            if (authenticationType == DevAuthenticationType.OAUTH) {
                // Use OAuth refresh flow.

                try {
                    // refreshToken updates the api's tokens in place; on success they are copied
                    // to the extension and saved below.
                    api.refreshToken(
                        oauthAuthenticationCredentials.clientId,
                        oauthAuthenticationCredentials.clientSecret
                    )
                } catch (e: KoreLockApiInvocationException) {
                    // Try to determine if a CommOfflineReason applies, otherwise rethrow.
                    val commOfflineReason = toCommOfflineReason(e.cause)
                    if (commOfflineReason != null) {
                        throw CommOfflineReasonException(commOfflineReason, e)
                    }
                    throw e
                } catch (e: HttpStatusCodeException) {
                    // A 400 gets the same handling as in doConnect: the cached tokens are erased
                    // in memory and AUTHENTICATION is reported.
                    if (e.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        // Assume authentication failure - erase the accessToken and refreshToken.
                        logger.info(controllerState.logPrefix + "doMaintainConnect: erasing accessToken and refreshToken on Controller (in memory only) due to authenticationType=OAUTH, statusCode=" + e.statusCode)
                        ext.setAccessTokenFromDb(null)
                        ext.setRefreshTokenFromDb(null)

                        logger.info(controllerState.logPrefix + "doMaintainConnect: statusCode=" + e.statusCode + ", rethrowing as CommOfflineReasonException")
                        throw CommOfflineReasonException(CommOfflineReason.AUTHENTICATION, e)
                    } else {
                        // Try to determine if a CommOfflineReason applies, otherwise rethrow.
                        val commOfflineReason = toCommOfflineReason(e.cause)
                        if (commOfflineReason != null) {
                            throw CommOfflineReasonException(commOfflineReason, e)
                        }
                        throw e
                    }
                }

                // Save the new accessToken and refreshToken.
                ext.accessTokenFromDb = api.accessToken
                // The new pair is saved whatever the helper returns. Unlike doConnect, the
                // controller password is not cleared here.
                ext.refreshTokenFromDb = api.refreshToken
                // The !! asserts that a successful refresh left both tokens on the api.
                oauthDriverHelper.saveAccessTokenAndRefreshToken(
                    controllerState.controllerUnid!!,
                    controllerState.logPrefix,
                    api.accessToken!!,
                    api.refreshToken!!
                )
            } else {
                // Use normal client_id:client_secret flow.
                try {
                    if (logger.isDebugEnabled) {
                        val flowType = if (oauthAuthenticationCredentials.authorizationCode != null) "authorization_code" else "client_credentials"
                        logger.debug(controllerState.logPrefix + "doMaintainConnect authenticate: Using OAuth flow type: $flowType")
                        if (oauthAuthenticationCredentials.authorizationCode != null) {
                            logger.debug(controllerState.logPrefix + "doMaintainConnect authenticate: Authorization code flow - will authenticate with user-specific access token")
                        } else {
                            logger.debug(controllerState.logPrefix + "doMaintainConnect authenticate: Client credentials flow - will authenticate with client-level access token (CAUTION: may access broader scope than intended)")
                        }
                    }
                    // The full authentication for non-OAUTH controllers. Only
                    // KoreLockApiInvocationException is caught here, so a status error propagates
                    // to the caller unchanged.
                    api.authenticate(
                        oauthAuthenticationCredentials.clientId,
                        oauthAuthenticationCredentials.clientSecret,
                        oauthAuthenticationCredentials.authorizationCode,
                        oauthAuthenticationCredentials.redirectUri
                    )
                } catch (e: KoreLockApiInvocationException) {
                    // Try to determine if a CommOfflineReason applies, otherwise rethrow.
                    val commOfflineReason = toCommOfflineReason(e.cause)
                    if (commOfflineReason != null) {
                        throw CommOfflineReasonException(commOfflineReason, e)
                    }
                    throw e
                }
            }
        }
    }

    // Builds a fresh cache, loads every remote object kind through the api, and only then replaces
    // controllerState.cache. If load throws, the previous cache stays in place.
    override fun doLoadCache(controllerState: ControllerState) {
        val cache = KoreLockApiCache(controllerState.logPrefix)
        val api = controllerState.api!!

        // Fills the cache from the API in one pass; adapters later keep it current after each
        // remote create, update or delete.
        cache.load(api)

        controllerState.cache = cache

        if (logger.isDebugEnabled) {
            logger.debug(controllerState.logPrefix + "doLoadCache")
        }
        // Trace level dumps every cached remote object, one log line each, which is a full pass
        // over the cache.
        if (logger.isTraceEnabled) {
            for (location in cache.allLocation) {
                logger.trace(controllerState.logPrefix + " Location: $location")
            }
            for (weekSchedule in cache.allWeekSchedule) {
                logger.trace(controllerState.logPrefix + " WeekSchedule: $weekSchedule")
            }
            for (actionSchedule in cache.allActionSchedule) {
                logger.trace(controllerState.logPrefix + " ActionSchedule: $actionSchedule")
            }
            for (holidaySchedule in cache.allHolidaySchedule) {
                logger.trace(controllerState.logPrefix + " HolidaySchedule: $holidaySchedule")
            }
            for (lockWithSettings in cache.allLockWithSettings) {
                logger.trace(controllerState.logPrefix + " LockWithSettings: $lockWithSettings")
            }
            for (credentialHolderWithGrants in cache.allCredentialHolderWithGrants) {
                logger.trace(controllerState.logPrefix + " CredentialHolderWithGrants: $credentialHolderWithGrants")
            }
        }
    }

    override fun doConnectSync(controllerState: ControllerState) {
        if (logger.isDebugEnabled) {
            logger.debug(controllerState.logPrefix + "doConnectSync")
        }

        // Kept in two lists so that every delete can run before any update at the end.
        val taskElementsUpdate = mutableListOf<ApiSyncTaskElement>()
        val taskElementsDelete = mutableListOf<ApiSyncTaskElement>()

        val session: Session = dbFacade.openSessionNoCache()
        try {

            // #############################################################################################################
            // #                                              Generate Update Tasks                                        #
            // #############################################################################################################

            // ---------------------------------------------- HOL ------------------------------------------------------------------
            run {
                // The before and after sizes give how many elements each block added.
                val taskElementCountBefore = taskElementsUpdate.size

                // One HOL element stands for the whole holiday calendar. It carries no domain
                // object and unid -1, and domain2ApiUpdateOrDelete_HOL fills apiUpdate with every
                // holiday schedule.
                val taskElement = ApiSyncTaskElement(SyncStateElement(), SyncObjType.HOL, Hol::class.java, -1, null, null, null)
                domain2ApiUpdateOrDelete_HOL(controllerState, taskElement, session)
                taskElementsUpdate.add(taskElement)

                // Always 1, since exactly one element is added above.
                val taskElementCountFromHol = taskElementsUpdate.size - taskElementCountBefore
                if (logger.isDebugEnabled) {
                    logger.debug(controllerState.logPrefix + "doConnectSync: " + taskElementCountFromHol + " taskElementsUpdate added from Hol")
                }

            }

            // ---------------------------------------------- Sched ------------------------------------------------------------------
            run {
                val taskElementCountBefore = taskElementsUpdate.size

                // All Scheds, narrowed to the controller's account when one is set.
                val criteria = session.createCriteria(Sched::class.java)

                if (controllerState.accountRef != null) {
                    // Only process scheds belonging to the given account.
                    criteria.add(Restrictions.eq(ObjPropertyAuto.Sched.account.propertyName + "." + ObjPropertyAuto.Account.unid.propertyName, controllerState.accountRef!!.unid))
                }

                @Suppress("UNCHECKED_CAST")
                val listSched = criteria.list() as List<Sched>
                // Every Sched is offered for update at connect, so remote schedules are brought
                // back in line even without local changes.
                for (sched in listSched) {
                    // A Sched with no primary sync state still gets an element, with an empty
                    // SyncStateElement. The adapter then has no remoteTag, but it derives a UUID
                    // from the unid and looks that up.
                    val syncStateElement = controllerState.syncStateTracker.getPrimarySyncStateElement(session, sched) ?: run {
                        logger.info(controllerState.logPrefix + "doConnectSync: no SyncStateElement for " + SchedRef(sched))
                        SyncStateElement()
                    }

                    // The syncUpdateSpec built here is where the adapter writes the remote id and
                    // where postExecuteSyncTaskElements reads it back for the correlation cache.
                    val taskElement = ApiSyncTaskElement(
                        syncStateElement,
                        SyncObjType.SCHED,
                        Sched::class.java,
                        sched.unid!!,
                        sched,
                        buildSyncUpdateSpecUpdate(buildLinkedSyncObjSubTypes(SyncObjType.SCHED), sched),
                        null
                    )

                    // A Sched that can't be converted is left out of the update list.
                    // SkipDomainObjectException is logged at trace,
                    // UnconvertableDomainObjectException at debug.
                    try {
                        domain2ApiUpdate(controllerState, taskElement, session)
                        taskElementsUpdate.add(taskElement)
                    } catch (e: SkipDomainObjectException) {
                        // Ignore.
                        if (logger.isTraceEnabled) {
                            logger.trace(controllerState.logPrefix + "doConnectSync: "  + SchedRef(sched) + ": $e")
                        }
                    } catch (e: UnconvertableDomainObjectException) {
                        if (logger.isDebugEnabled) {
                            logger.debug(controllerState.logPrefix + "doConnectSync: " + SchedRef(sched) + ": $e")
                        }
                    }
                }

                val taskElementCountFromSched = taskElementsUpdate.size - taskElementCountBefore
                if (logger.isDebugEnabled) {
                    logger.debug(controllerState.logPrefix + "doConnectSync: " + taskElementCountFromSched + " taskElementsUpdate added from Sched")
                }

            }

            // #############################################################################################################
            // #                                              Generate Delete Tasks                                        #
            // #############################################################################################################

            // ---------------------------------------------- doConnectSync.selectiveDelete ------------------------------------------------------------------
            run {
                // Remote objects without a local counterpart are queued for deletion.
                logger.info(controllerState.logPrefix + "doConnectSync: selectiveDelete")
                val countBefore = taskElementsDelete.size

                // Credential holders are checked against CRED sync state and the three schedule
                // kinds against SCHED. Locations follow their own rules in
                // selectiveDelete_Location.
                selectiveDelete(controllerState, SyncObjType.CRED, SyncAdapter_CredentialHolderWithGrants(), session, taskElementsDelete)
                selectiveDelete(controllerState, SyncObjType.SCHED, SyncAdapter_WeekSchedule(), session, taskElementsDelete)
                selectiveDelete(controllerState, SyncObjType.SCHED, SyncAdapter_ActionSchedule(), session, taskElementsDelete)
                selectiveDelete(controllerState, SyncObjType.SCHED, SyncAdapter_AutoLockSchedulePair(), session, taskElementsDelete)
                selectiveDelete_Location(controllerState, session, taskElementsDelete)

                val taskElementCountFromSelectiveDelete = taskElementsDelete.size - countBefore
                if (logger.isDebugEnabled) {
                    logger.debug(controllerState.logPrefix + "doConnectSync: selectiveDelete: " + taskElementCountFromSelectiveDelete + " taskElementsDelete added")
                }

            }
        } finally {
            // The session closes before any API task runs, so executeSyncTasks and the steps after
            // it use sessions of their own.
            DbFacade.closeSession(logger, session)
        }
        // The two sizes logged here are what the combined list passed to executeSyncTasks will
        // contain.
        logger.info(controllerState.logPrefix + "doConnectSync: ${taskElementsDelete.size} taskElementsDelete ${taskElementsUpdate.size} taskElementsUpdate")

        // Perform the deletes first, then add the updates so they are performed last.
        val taskElements = taskElementsDelete + taskElementsUpdate

        // Each element goes to executeSyncTaskElement. The correlation cache, loaded next, reads
        // the API cache, so it sees the remote objects these tasks created.
        executeSyncTasks(controllerState, taskElements)

        // After the sync operations, load the correlation cache.
        loadCorrelationCache(controllerState)

        // Import remote locks and sites from the API.
        importRemoteLocksAndSites(controllerState)

        // Initialize battery state trackers.
        initBatteryStateTrackers(controllerState)

        // A web-hook failure is only logged, so the connect sync still completes without a web
        // hook.
        try
        {
            // Register for web hooks.
            registerWebHook(controllerState)
        }
        catch (e: Exception)
        {
            // Common exceptions get a one-line warning; any other gets an error with its stack
            // trace.
            if (isCommonException(e))
            {
                logger.warn(controllerState.logPrefix + "registerWebHook: " + e)
            }
            else
            {
                logger.error(controllerState.logPrefix + "registerWebHook: " + e, e)
            }
        }

        if (logger.isDebugEnabled) {
            logger.debug(controllerState.logPrefix + "doConnectSync complete.")
        }
    }

    /**
     * Loads the correlation cache of the API cache from the local sync state, limited to the
     * controller's account if one is set.
     */
    private fun loadCorrelationCache(
        controllerState: ControllerState
    ) {
        // A private session is opened and closed around the load, separate from the one
        // doConnectSync used.
        val session: Session = dbFacade.openSessionNoCache()
        try {
            val cache = controllerState.cache!!
            // The account unid is null for controllers without an account.
            cache.correlationCache.load(cache, session, controllerState.syncStateTracker, controllerState.logPrefix, controllerState.accountRef?.unid)
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    // Compares the cached remote objects with the local sync state and deletes
    // the remote ones that have no local counterpart.
    private fun <T : Any> selectiveDelete(
        controllerState: ControllerState,
        syncObjType: SyncObjType,
        syncAdapter: SyncAdapter<T>,
        session: Session,
        taskElements: MutableList<ApiSyncTaskElement>
    ) {

        // Works on the cache loaded by doLoadCache, not on fresh API reads.
        val cache = controllerState.cache!!

        // For pairs, cacheGetAll rebuilds each pair from the single cached auto-lock schedules.
        for (apiObj in syncAdapter.cacheGetAll(cache)) {
            // getId throws UnsupportedOperationException for AutoLockSchedulePair, so pairs are
            // identified only by their external UUID and id is null for them.
            val id = try {
                syncAdapter.getId(apiObj)
            } catch (e: UnsupportedOperationException) {
                null
            }
            // A missing UUID is only warned about; the object can still be matched by its remote
            // id.
            val externalUuid = syncAdapter.getExternalUuid(apiObj)
            if (externalUuid == null) {
                logger.warn(
                    "${controllerState.logPrefix}selectiveDelete: no externalUuid" +
                            " for ${syncAdapter.apiClass.simpleName} with id=$id: $apiObj",
                )
            }
            // Only UUIDs that extractUnidFromSyntheticUuid recognizes yield a unid; any other
            // gives null, and the remote id is tried instead.
            val objUnid = externalUuid?.let { extractUnidFromSyntheticUuid(it) }

            val foundLocally: Boolean

            // The match order is the local unid from the UUID, then the remote id as remoteTag. An
            // object that matches neither, or has neither, is deleted remotely.
            if (objUnid != null) {
                val syncStateElement =
                    controllerState.syncStateTracker.getSyncStateElement_MatchingObjUnid(
                        session,
                        syncObjType,
                        objUnid
                    )

                if (syncStateElement == null) {
                    logger.info(
                        "${controllerState.logPrefix}selectiveDelete: no SyncStateElement" +
                                " for ${syncAdapter.apiClass.simpleName}" +
                                " (${syncAdapter::class.java.simpleName}), with objUnid=$objUnid," +
                                " will delete remote: $apiObj"
                    )
                    foundLocally = false
                } else {
                    foundLocally = true
                }
            } else if (id != null) {
                // Reached only when the UUID gave no unid. The remote id is then compared with the
                // remoteTag stored in sync state for this type.
                val syncStateElement =
                    controllerState.syncStateTracker.getSyncStateElement_MatchingRemoteTag(
                        session,
                        syncObjType,
                        id
                    )
                if (syncStateElement == null) {
                    logger.info(
                        "${controllerState.logPrefix}selectiveDelete: no SyncStateElement" +
                                " for ${syncAdapter.apiClass.simpleName}" +
                                " (${syncAdapter.javaClass.simpleName}) with remoteTag=$id," +
                                " will delete remote: $apiObj"
                    )
                    foundLocally = false
                } else {
                    foundLocally = true
                }
            } else {
                // With no id and no unid there is nothing to match on, so the object is queued for
                // deletion.
                logger.warn(
                    "${controllerState.logPrefix}selectiveDelete: no id or objUnid" +
                            " for ${syncAdapter.apiClass.simpleName}" +
                            " (${syncAdapter.javaClass.simpleName})," +
                            " will delete remote: $apiObj"
                )
                foundLocally = false
            }

            // A match leaves the remote object alone; its update, if any, comes from the normal
            // sync.
            if (foundLocally) {
                if (logger.isDebugEnabled) logger.debug(
                    controllerState.logPrefix +
                            "selectiveDelete: found SyncStateElement" +
                            " for ${syncAdapter.apiClass.simpleName}" +
                            " (${syncAdapter.javaClass.simpleName}), will leave remote intact: $apiObj"
                )
            } else {
                // The delete element carries the remote id and any unid, but no domain object.
                // domain2ApiDelete builds the object to delete from them, and domainObjId is -1
                // when there is no unid.
                val syncStateElementForDelete = SyncStateElement()
                syncStateElementForDelete.remoteTag = id
                if (objUnid == null) {
                    logger.warn(
                        "${controllerState.logPrefix}selectiveDelete: no objUnid" +
                                " for ${syncAdapter.apiClass.simpleName} with id=$id externalUuid=$externalUuid"
                    )
                }
                // When objUnid is null, the adapter has no UUID to use and deletes by remoteTag
                // instead.
                syncStateElementForDelete.objUnid = objUnid

                // The domain class comes from the sync type, so SCHED is used for all three
                // schedule adapters.
                @Suppress("UNCHECKED_CAST")
                val domainClass = syncObjType.domainClass as Class<Any>

                val taskElement = ApiSyncTaskElement(
                    syncStateElement = syncStateElementForDelete,
                    syncObjType = syncObjType,
                    domainClass = domainClass,
                    domainObjId = objUnid ?: -1,
                    obj = null,
                    syncUpdateSpec = null,
                    apiObjId = null
                )

                // If domain2ApiDelete skips or can't convert, the element is left out and the
                // remote object stays.
                try {
                    domain2ApiDelete(controllerState, taskElement, session)
                    taskElements.add(taskElement)
                } catch (e: SkipDomainObjectException) {
                    if (logger.isDebugEnabled) logger.debug("selectiveDelete: $apiObj: $e")
                } catch (e: UnconvertableDomainObjectException) {
                    if (logger.isDebugEnabled) logger.debug("selectiveDelete: $apiObj: $e")
                }

            }
        }
    }


    // Deletes remote Locations that neither match a local Site nor are referenced by any Lock.
    private fun selectiveDelete_Location(
        controllerState: ControllerState, session: Session, taskElements: MutableList<ApiSyncTaskElement>
    ) {
        // Uses the cache as loaded, before any delete task has run.
        val cache = controllerState.cache!!

        // Every Location used by a cached lock is collected first. This method then never deletes
        // a Location that a cached lock points at, even with no matching Site.
        val referencedLocationIds = HashSet<String>()
        cache.allLockWithSettings.forEach { lockWithSettings: LockWithSettings ->
            referencedLocationIds += lockWithSettings.lock.locationId
        }

        for (apiObj in cache.allLocation) {
            val id = apiObj.id

            // A Site whose externalId equals the Location id keeps the Location. The id must not
            // be null here.
            val matchingSite = DbFacade.findByExternalId(
                session, Site::class.java, id!!
            )

            // A Location is removed only when both tests fail: no Site points at it and no lock
            // uses it.
            if (matchingSite == null && !referencedLocationIds.contains(apiObj.id)) {
                logger.info(
                    "${controllerState.logPrefix}selectiveDelete_Location: no Site matching Location," +
                            " and also no Lock referencing Location," +
                            " will delete remote: $apiObj"
                )

                // Only the remote id is set. With no objUnid, domain2ApiDelete gives the Location
                // a null externalUuid, and the adapter then deletes it by id.
                val syncStateElementForDelete = SyncStateElement()
                syncStateElementForDelete.remoteTag = id

                val syncObjType = SyncObjType.SITE

                val taskElement = ApiSyncTaskElement(
                    syncStateElement = syncStateElementForDelete,
                    syncObjType = syncObjType,
                    domainClass = Site::class.java,
                    domainObjId = -1,
                    obj = null,
                    syncUpdateSpec = null,
                    apiObjId = null
                )

                // A skipped or unconvertable delete leaves the Location in place.
                try {
                    domain2ApiDelete(controllerState, taskElement, session)
                    taskElements.add(taskElement)
                } catch (e: SkipDomainObjectException) {
                    if (logger.isTraceEnabled) logger.trace("selectiveDelete_Location: $apiObj: $e")
                } catch (e: UnconvertableDomainObjectException) {
                    if (logger.isDebugEnabled) logger.debug("selectiveDelete_Location: $apiObj: $e")
                }

            }
        }
    }


	// Bounds in seconds for strike (auto-lock) times. Imported timeouts outside 5 to 1800 are
	// logged and passed through applyMinMax with these two values.
	private val MIN_STRIKE_TIME_SECS = 5
	private val MAX_STRIKE_TIME_SECS = 1800
	// Bounds in seconds for the alarm trigger time, applied to alarmTriggerTime in the same way.
	private val MIN_ALARM_TRIGGER_TIME_SECS = 20
	private val MAX_ALARM_TRIGGER_TIME_SECS = 120

	// Brings remote locks into the local database. It matches locks to Doors and Locations to
	// Sites, creates whatever is missing, and then removes Doors whose lock has gone.
	private fun importRemoteLocksAndSites(controllerState: ControllerState) {
		// A controller marked removed imports nothing.
		if (controllerState.removed) {
			if (logger.isDebugEnabled) {
				logger.debug(controllerState.logPrefix + "importRemoteLocksAndSites: controller removed, skipping")
			}
			return
		}
		if (logger.isDebugEnabled()) {
			logger.debug(controllerState.logPrefix + "importRemoteLocksAndSites")
		}
		// Switches validation to headless mode before any domain object is saved; it is not
		// switched back here.
		HeadlessValidationMgr.setHeadless(true)
		val cache = controllerState.cache!!
		val domain2Api = controllerState.domain2api!!
		// Collected during the first pass. locationsNeeded is a set, so each Location gets one new
		// Site even when several locks share it.
		val locationsNeeded: MutableSet<Location> = LinkedHashSet()
		// Locks that need a new Door, built in the third pass.
		val locksWithSettingsNeeded: MutableList<LockWithSettings> = ArrayList()
		// The Site found or created for each Location id, which new Doors use to set their site.
		val locationIdToSite: MutableMap<String, Site?> = HashMap()

		// Match remote locks to local Doors, and find or link local Sites for locks that need a new Door
		val allLockWithSettings = cache.getAllLockWithSettings()
		if (logger.isDebugEnabled()) {
			logger.debug(controllerState.logPrefix + "importRemoteLocksAndSites: " + allLockWithSettings.size + " LockWithSettings in cache")
		}
		// Each lock gets its own session and transaction. A failure on one lock is logged, and the
		// rest continue.
		for (lockWithSettings in allLockWithSettings) {
			val lock = lockWithSettings.lock
			val session = dbFacade.openSessionNoCache()
			var loggable: Any? = null
			try {
				// A Door whose externalId equals the lock id is the local counterpart of the lock.
				val localDoor =
					DbFacade.findByExternalId<Door>(session, Door::class.java, lock.id!!)
				// No Door for this lock: the lock is queued for a new Door, and its Location is
				// resolved to a local Site.
				if (localDoor == null) {
					logger.info(
						controllerState.logPrefix
								+ "importRemoteLocksAndSites: no local Door found for id=" + lock.id + ", will create locally from: " + lock
					)
					val location = cache.getLocation(lock.locationId)
					if (location == null) {
						logger.warn(
							controllerState.logPrefix
									+ "importRemoteLocksAndSites: unable to find Location in cache referenced by: " + lock
						)
						// A continue inside try still runs finally, so the session is closed.
						continue
					}
					val locationId = location.id!!
					locksWithSettingsNeeded.add(lockWithSettings)
					// The Site lookup tries three things in order: externalId equal to the
					// Location id, then the sync state that once synced a Site to this Location
					// id, then an unlinked KoreLock Site with the same name.
					var localSite = DbFacade.findByExternalId<Site>(session, Site::class.java, locationId)
					if (localSite == null) {
						// Check if we synced it before
						val syncStateElement = controllerState.syncStateTracker.getSyncStateElement_MatchingRemoteTag(
							session, SyncObjType.SITE, locationId
						)
						if (syncStateElement != null) {
							// The sync state's objUnid names the local Site; a Site deleted since
							// then gives null and a warning.
							localSite = session.get(Site::class.java, syncStateElement.objUnid)
							if (localSite == null) {
								logger.warn(
									controllerState.logPrefix
											+ "importRemoteLocksAndSites: unable to find local Site from SyncStateElement, objUnid=" + syncStateElement.objUnid
								)
							}
						}
					}
					if (localSite == null) {
						// Check if we can find it by name. If we do, simply set its externalId
						val criteria = session.createCriteria(Site::class.java)
						// Name matching is confined to the controller's account when one is set.
						if (controllerState.accountRef != null) {
							criteria.add(
								Restrictions.eq(
									ObjPropertyAuto.Site.account.propertyName + "." + ObjPropertyAuto.Account.unid.propertyName,
									controllerState.accountRef!!.unid
								)
							)
						}
						// Only KoreLock-platform Sites without an externalId take part, so a Site
						// already linked elsewhere is never taken over by name.
						criteria.add(Restrictions.`in`(ObjPropertyAuto.Site.devPlatform.propertyName, ALL_KORELOCK_PLATFORMS))
						criteria.add(Restrictions.isNull(ObjPropertyAuto.Site.externalId.propertyName))
						criteria.add(Restrictions.eq(ObjPropertyAuto.Site.name.propertyName, location.name))
						val matchedByName = criteria.list() as List<Site>
						// With several Sites of the same name, the first one the query returns is
						// used.
						if (matchedByName.size > 0) {
							localSite = matchedByName[0]
							logger.info(
								controllerState.logPrefix
										+ "importRemoteLocksAndSites: found local " + SiteRef(localSite) + " matched by name from Location " + location
							)
							logger.info(
								controllerState.logPrefix
										+ "importRemoteLocksAndSites: updating local " + SiteRef(localSite) + " to have externalId=" + location.id
							)
						} else {
							logger.info(
								controllerState.logPrefix
										+ "importRemoteLocksAndSites: found no local Site matched by name from Location " + location
							)
						}
					}
					// A Site found by sync state or by name but lacking an externalId is linked
					// now, so later lookups by externalId find it.
					if (localSite != null && localSite.externalId == null) {
						loggable = localSite
						DbFacade.beginTransactionIfNotActive(session)
						localSite.externalId = locationId
						session.update(localSite)
						logger.info(controllerState.logPrefix + "importRemoteLocksAndSites: update " + SiteRef(localSite) + " to set externalId")
					}
					// Locations still unresolved get a new Site after this loop; their locks find
					// it through locationIdToSite.
					if (localSite == null) {
						logger.info(
							controllerState.logPrefix
									+ "importRemoteLocksAndSites: no local Site found for id=" + location.id + ", will create locally"
						)
						locationsNeeded.add(location)
					} else {
						locationIdToSite[locationId] = localSite
					}
				} else {
					loggable = localDoor
					// A Door already linked to this lock but owned by another account is left
					// untouched, with a warning.
					if (controllerState.accountRef != null) {
						val localDoorAccountMatches = localDoor.account != null && localDoor.account!!.unid == controllerState.accountRef!!.unid
						if (!localDoorAccountMatches) {
							logger.warn(
								controllerState.logPrefix
										+ "importRemoteLocksAndSites: local " + DoorRef(localDoor) + " with id=" + lock.id +
										" has unexpected account, expected " + controllerState.accountRef + ", actual " + localDoor.account?.let { AccountRef(it) }
							)
							continue
						}
					}
					if (logger.isTraceEnabled()) {
						logger.trace(
							controllerState.logPrefix
									+ "importRemoteLocksAndSites: local " + DoorRef(localDoor) + " found for id=" + lock.id + ", will not create locally"
						)
					}
					// On an existing Door only devMod is corrected. Differences in name, serial
					// number and externalId are only logged.
					var localDoorUpdated = false
					val expectedDevMod = domain2Api.modelCodeToDevMod(lock.modelCode)
					// A DOOR_KORELOCK result is warned about as generic, but it is still applied
					// below when it differs.
					if (expectedDevMod === DevMod.DOOR_KORELOCK) {
						logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: local " + DoorRef(localDoor) + " with id=" + lock.id + " has generic devMod=DOOR_KORELOCK")
					}
					if (localDoor.devMod !== expectedDevMod) {
						logger.info(
							controllerState.logPrefix + "importRemoteLocksAndSites: local " + DoorRef(localDoor) + " with id=" + lock.id +
							" does not have devMod=" + expectedDevMod + ": " + localDoor.devMod + ", updating"
						)
						localDoor.devMod = expectedDevMod
						localDoorUpdated = true
					}
					if (localDoor.name != lock.name) {
						logger.info(
							controllerState.logPrefix + "importRemoteLocksAndSites: local " + DoorRef(localDoor) + " with id=" + lock.id +
							" does not have name=" + lock.name + ": " + localDoor.name
						)
					}
					if (localDoor.serialNum != lock.serialNumber) {
						logger.warn(
							controllerState.logPrefix + "importRemoteLocksAndSites: local " + DoorRef(localDoor) + " with id=" + lock.id +
							" does not have serialNum=" + lock.serialNumber + ": " + localDoor.serialNum
						)
					}
					if (localDoor.externalId != lock.id) {
						logger.warn(
							controllerState.logPrefix + "importRemoteLocksAndSites: local " + DoorRef(localDoor) + " with id=" + lock.id +
							" does not have externalId=" + lock.id + ": " + localDoor.externalId
						)
					}
					// The update is written only when devMod changed, inside a transaction begun
					// just for it.
					if (localDoorUpdated) {
						logger.info(controllerState.logPrefix + "importRemoteLocksAndSites: updating local " + DoorRef(localDoor) + " with id=" + lock.id)
						DbFacade.beginTransactionIfNotActive(session)
						session.update(localDoor)
					}
				}
				// Commits the Site link or the Door update if either began a transaction;
				// otherwise nothing is written.
				DbFacade.flushAndCommitIfTransactionActive(session)
			} catch (e: Exception) {
				// The warning names the Site or Door being changed when one was reached.
				logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: " + Logging.toRefString(loggable) + ": " + e)
			} finally {
				dbFacade.closeSession(session)
			}
		}

		// Save new Sites
		for (location in locationsNeeded) {
			// Each new Site has its own session, so one failed save does not stop the others.
			val session = dbFacade.openSessionNoCache()
			var loggable: Any? = null
			try {
				// A new Site takes the Location's name, its id as externalId, its time zone, and
				// its address as the first street line. created and lastModified share one
				// timestamp.
				val site = Site()
				site.created = Date()
				site.lastModified = site.created
				loggable = site
				// The platform comes from the controller, so the new Site is found by the
				// KoreLock-platform queries used elsewhere.
				site.devPlatform = controllerState.controllerDevPlatform
				site.name = location.name
				site.externalId = location.id
				val address = location.address
				if (address != null) {
					site.streetAddr = StreetAddr()
					site.streetAddr.line1 = address
				}
				site.timeZone = location.timezone
				// With an account set, the Site is attached to it; otherwise it has no account.
				if (controllerState.accountRef != null) {
					site.account = session.get(Account::class.java, controllerState.accountRef!!.unid)
				}
				DbFacade.beginTransactionIfNotActive(session)
				session.save(site)
				logger.info(controllerState.logPrefix + "importRemoteLocksAndSites: saved: " + SiteRef(site))
				// Door creation looks up its Site in this map by the lock's locationId. A Location
				// whose save threw before this line leaves no entry, and its Doors are created
				// with no site.
				locationIdToSite[location.id!!] = site
				DbFacade.flushAndCommitIfTransactionActive(session)
			} catch (e: Exception) {
				logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: " + Logging.toRefString(loggable) + ": " + e)
			} finally {
				dbFacade.closeSession(session)
			}
		}

		// Save new Doors
		for (lockWithSettings in locksWithSettingsNeeded) {
			// Each new Door has its own session, and its failure is logged without stopping the
			// others.
			val session = dbFacade.openSessionNoCache()
			var loggable: Any? = null
			try {
				val lock = lockWithSettings.lock
				val settings = lockWithSettings.settings
				logger.info(controllerState.logPrefix + "importRemoteLocksAndSites: building new Door object for: " + lock)
				// A new Door hangs under this controller. If the controller row is gone, the lock
				// is skipped.
				val parentController = session.get(Controller::class.java, controllerState.controllerUnid)
				if (parentController == null) {
					logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: Controller not in database, cannot create door")
					continue
				}
				var doorAccount: Account? = null
				if (controllerState.accountRef != null) {
					doorAccount = session.get(Account::class.java, controllerState.accountRef!!.unid)
				}
				// New Doors are enabled and take the lock's name, its id as externalId and its
				// serial number. They share the controller's node and get a Site from
				// locationIdToSite when one was found or created.
				val door = Door()
				door.created = Date()
				door.lastModified = door.created
				door.devPlatform = controllerState.controllerDevPlatform
				door.address = ""
				door.isEnabled = true
				door.name = lock.name
				door.externalId = lock.id!!
				door.serialNum = lock.serialNumber
				if (door.serialNum == null) {
					logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: no serialNumber: " + lock)
				}
				door.account = doorAccount
				door.physicalParent = parentController
				door.site = locationIdToSite[lock.locationId]
				door.node = door.physicalParent.node
				// The model code chooses the devMod, as it does when an existing Door is checked.
				door.devMod = domain2Api.modelCodeToDevMod(lock.modelCode)
				logger.info(controllerState.logPrefix + "importRemoteLocksAndSites: devMod=" + door.devMod)
				if (door.devMod === DevMod.DOOR_KORELOCK) {
					logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: local " + DoorRef(door) + " has generic devMod=DOOR_KORELOCK")
				}
				loggable = door

				// Default settings
				val doorConfig = door.doorConfig
				// Device actions are left enabled on imported doors.
				doorConfig.devActionsDisabled = false

				// Devmod config
				val devModConfig = KoreLockDoorDevModConfig(door)
				// Every imported Door gets a KoreLock dev-mod config; it stays at its defaults
				// when the lock has no settings.
				door.devModConfig = devModConfig
				if (settings == null) {
					logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: no LockSettings: " + lock)
				} else {
					logger.info(controllerState.logPrefix + "importRemoteLocksAndSites: LockSettings for: " + lock + ": " + settings)
					val autoLock = settings.autoLock
					val autoLockTimeout = settings.autoLockTimeout
					// Out-of-range timeouts are warned about before being bounded.
					if (autoLockTimeout != null) {
						if (autoLockTimeout < MIN_STRIKE_TIME_SECS) {
							logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: " + DoorRef(door) +
								": autoLockTimeout is less than MIN_STRIKE_TIME_SECS: " + autoLockTimeout)
						} else if (autoLockTimeout > MAX_STRIKE_TIME_SECS) {
							logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: " + DoorRef(door) +
								": autoLockTimeout is greater than MAX_STRIKE_TIME_SECS: " + autoLockTimeout)
						}
						// applyMinMax is given the strike bounds; the !! relies on a non-null
						// input giving a non-null result.
						val normalizedAutoLockTimeout = applyMinMax(
							autoLockTimeout,
							MIN_STRIKE_TIME_SECS,
							MAX_STRIKE_TIME_SECS
						)!!
						// Strike time is stored in milliseconds, so a 30-second autoLockTimeout
						// becomes 30000.
						doorConfig.setStrikeTime(normalizedAutoLockTimeout * 1000)
					}
					if (autoLock != null) {
						// The model is found in the cache by name equal to the lock's modelCode.
						val model = cache.allModel.firstOrNull { it.name == lock.modelCode }
						if (model == null) {
							logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: " + DoorRef(door) +
								": cannot find model for modelCode: " + lock.modelCode +
								", cache.getAllModel().size=" + cache.allModel.size)
						} else {
							logger.info(controllerState.logPrefix + "importRemoteLocksAndSites: " + DoorRef(door) +
								": model: " + model.name + ", autoLock=" + autoLock + ", pinCredential=" + model.pinCredential)
						}
						// A model not found in the cache counts as having no PIN support.
						val pinCredential = model?.pinCredential == true

						// Map autoLock to the default door mode, allowing a unique PIN when the model supports PIN credentials
						when (autoLock) {
							"enabled" -> {
								// enabled gives a card-only default mode, or card-or-unique-PIN
								// when the model supports PIN credentials.
								doorConfig.setDefaultDoorMode(if (!pinCredential) CommonDoorModes.CARD_ONLY() else CommonDoorModes.CARD_ONLY_OR_UNIQUE_PIN())
							}
							"schedule" -> {
								// schedule and disabled both map to the first-credential-unlock
								// modes, again with a PIN variant when the model supports it.
								doorConfig.setDefaultDoorMode(if (!pinCredential) CommonDoorModes.FIRST_CRED_UNLOCK_CARD_ONLY() else CommonDoorModes.FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN())
							}
							"disabled" -> {
								doorConfig.setDefaultDoorMode(if (!pinCredential) CommonDoorModes.FIRST_CRED_UNLOCK_CARD_ONLY() else CommonDoorModes.FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN())
							}
							else -> {
								// Any other autoLock text leaves the door config's default mode as
								// the new Door came with it.
								logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: " + DoorRef(door) + ": cannot translate autoLock: " + autoLock)
							}
						}
					} else {
						logger.info(controllerState.logPrefix + "importRemoteLocksAndSites: " + DoorRef(door) + ": no autoLock")
					}
					// manualAutoLockTimeout and alarmTriggerTime are only checked for logging
					// here. Their bounded values are stored on devModConfig further down.
					val manualAutoLockTimeout = settings.manualAutoLockTimeout
					if (manualAutoLockTimeout != null) {
						if (manualAutoLockTimeout < MIN_STRIKE_TIME_SECS) {
							logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: " + DoorRef(door) +
								": manualAutoLockTimeout is less than MIN_STRIKE_TIME_SECS: " + manualAutoLockTimeout)
						} else if (manualAutoLockTimeout > MAX_STRIKE_TIME_SECS) {
							logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: " + DoorRef(door) +
								": manualAutoLockTimeout is greater than MAX_STRIKE_TIME_SECS: " + manualAutoLockTimeout)
						}
					}
					val alarmTriggerTime = settings.alarmTriggerTime
					if (alarmTriggerTime != null) {
						if (alarmTriggerTime < MIN_ALARM_TRIGGER_TIME_SECS) {
							logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: " + DoorRef(door) +
								": alarmTriggerTime is less than MIN_ALARM_TRIGGER_TIME_SECS: " + alarmTriggerTime)
						} else if (alarmTriggerTime > MAX_ALARM_TRIGGER_TIME_SECS) {
							logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: " + DoorRef(door) +
								": alarmTriggerTime is greater than MAX_ALARM_TRIGGER_TIME_SECS: " + alarmTriggerTime)
						}
					}
					// A heartbeat interval that normalizeHeartbeatInterval rejects or changes is
					// warned about; the normalized value is what gets stored.
					val heartbeatInterval = settings.heartbeatInterval
					if (heartbeatInterval != null) {
						val normalized = normalizeHeartbeatInterval(heartbeatInterval)
						if (normalized == null || normalized != heartbeatInterval) {
							logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: " + DoorRef(door) +
								": heartbeatInterval is not normalized: " + heartbeatInterval)
						}
					}
					// applyMinMax receives the possibly null setting directly, and the field takes
					// whatever it returns.
					devModConfig.alarmTriggerTime = applyMinMax(settings.alarmTriggerTime, MIN_ALARM_TRIGGER_TIME_SECS, MAX_ALARM_TRIGGER_TIME_SECS)
					devModConfig.keypadLockoutCount = settings.keypadLockoutCount
					devModConfig.keypadLockoutTime = settings.keypadLockoutTime
					devModConfig.heartbeatInterval = normalizeHeartbeatInterval(settings.heartbeatInterval)
					devModConfig.mute = settings.mute
					devModConfig.muteAlarm = settings.muteAlarm
					// nfc text maps to KoreLockNfc. Unknown text is warned about and stored as
					// null, and a null setting leaves the field untouched.
					if (settings.nfc != null) {
						devModConfig.nfc = when (settings.nfc) {
							"on_keypress" -> KoreLockNfc.ON_KEYPRESS
							"off" -> KoreLockNfc.OFF
							"always_on" -> KoreLockNfc.ALWAYS_ON
							else -> {
								logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: " + DoorRef(door) +
									": cannot translate nfc: " + settings.nfc)
								null
							}
						}
					}
					// These settings are copied as they are, with no checks.
					devModConfig.noEnterCode = settings.noEnterCode
					devModConfig.onlineAutoLock = settings.onlineAutoLock
					devModConfig.programmingCode = settings.programmingCode
					devModConfig.smartPinEnabled = settings.smartPinEnabled
					devModConfig.smartPinSeed = settings.smartPinSeed
					// wakeWifi text maps to KoreLockWakeWifi. Unknown text is warned about and
					// stored as null.
					if (settings.wakeWifi != null) {
						devModConfig.wakeWifi = when (settings.wakeWifi) {
							"user_action" -> KoreLockWakeWifi.USER_ACTION
							"heartbeat_interval" -> KoreLockWakeWifi.HEARTBEAT_INTERVAL
							"user_action_except_manual" -> KoreLockWakeWifi.USER_ACTION_EXCEPT_MANUAL
							else -> {
								logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: " + DoorRef(door) +
									": cannot translate wakeWifi: " + settings.wakeWifi)
								null
							}
						}
					}
					devModConfig.wifiEnabled = settings.wifiEnabled
					// Stored in seconds with the strike bounds. Unlike autoLockTimeout it is not
					// converted to milliseconds.
					devModConfig.manualAutoLockTimeout =
						applyMinMax(settings.manualAutoLockTimeout, MIN_STRIKE_TIME_SECS, MAX_STRIKE_TIME_SECS)
				}
				// The Door and both its configs are saved together in one transaction for this
				// lock.
				DbFacade.beginTransactionIfNotActive(session)
				session.save(door)
				logger.info(controllerState.logPrefix + "importRemoteLocksAndSites: saved: " + DoorRef(door) + " with devMod=" + door.devMod)
				DbFacade.flushAndCommitIfTransactionActive(session)
			} catch (e: Exception) {
				logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: " + Logging.toRefString(loggable) + ": " + e)
			} finally {
				dbFacade.closeSession(session)
			}
		}

		// Delete any Doors for which we have no LockWithSettings, unless local door creation is allowed
		val session = dbFacade.openSessionNoCache()
		// The last pass runs in one session. Doors under this controller whose lock is no longer
		// cached are deleted, unless allowLocalDoorCreation is set.
		var loggable: Any? = null
		try {
			// Defaults to false, meaning Doors without a remote lock are removed.
			val allowLocalDoorCreation = daemonGlobals.daemonConfig.koreLockDriverConfig.allowLocalDoorCreation ?: false
			// A return inside run here still executes the outer finally, so the session is closed.
			val controller = session.get(Controller::class.java, controllerState.controllerUnid) ?: run {
				logger.warn(controllerState.logPrefix + "Controller not in database")
				return
			}
			loggable = controller
			val doors: MutableSet<Door> = LinkedHashSet()
			// Only physical children whose type is DOOR are considered.
			for (physicalChild in controller.getPhysicalChildren()) {
				if (physicalChild.devType === DevType.DOOR) {
					doors.add(ObjectModel.proxySafeCast(physicalChild, Door::class.java))
				}
			}
			for (door in doors) {
				// Doors without an externalId were never linked to a lock and are never deleted
				// here.
				if (door.externalId != null) {
					val lockWithSettings = cache.getLockWithSettings(door.externalId)
					if (lockWithSettings == null) {
						// With local creation allowed, the Door is kept; as the log says,
						// sync-state processing is expected to add its lock remotely.
						if (allowLocalDoorCreation) {
							logger.info(
								controllerState.logPrefix + "importRemoteLocksAndSites: no remote LockWithSettings found for local " + DoorRef(door) +
									", expect to be added later in SyncState processing"
							)
						} else {
							// allowLocalDoorCreation=false
							logger.info(
								controllerState.logPrefix + "importRemoteLocksAndSites: deleting local " + DoorRef(door) +
									" because not found in remote with externalId=" + door.externalId
							)
							// All deletions for this controller share one transaction, committed
							// after the loop.
							DbFacade.beginTransactionIfNotActive(session)
							session.delete(door)
						}
					}
				}
			}
			DbFacade.flushAndCommitIfTransactionActive(session)
		} catch (e: Exception) {
			logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: " + Logging.toRefString(loggable) + ": " + e)
		} finally {
			dbFacade.closeSession(session)
		}
	}

    // Builds one battery tracker per cached lock that has a local Door. pollEvts later feeds these
    // trackers, and pollDevState reads them.
    private fun initBatteryStateTrackers(controllerState: ControllerState) {
        val ext = controllerState.ext!!
        // Cleared first, so trackers for locks no longer cached are dropped.
        ext.batteryStateTrackerByDoorUnid.clear()
        val session = dbFacade.openSessionNoCache()
        try {
            val cache = controllerState.cache!!
            for (lockWithSettings in cache.allLockWithSettings) {
                val lock = lockWithSettings.lock
                val door = DbFacade.findByExternalId(session, Door::class.java, lock.id!!)
                // A lock with no local Door gets no tracker. pollDevState then falls back to its
                // voltage rule, and pollEvts skips the tracker update.
                if (door == null) {
                    logger.warn(controllerState.logPrefix + "initBatteryStateTrackers: no local Door found for id=" + lock.id)
                    continue
                }
                val batteryStateTracker = BatteryStateTracker(DoorRef(door), controllerState.logPrefix)
                // init loads the tracker's starting state through the session, and report then
                // writes that state out.
                batteryStateTracker.init(session!!)
                batteryStateTracker.report(dbFacade, session)
                ext.batteryStateTrackerByDoorUnid.put(door.unid, batteryStateTracker)
            }
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    override fun domain2ApiDelete(controllerState: ControllerState,
                                  taskElement: ApiSyncTaskElement,
                                  session: Session) {
        // Holiday deletes rebuild the full holiday set, exactly as an update does.
        // executeSyncTaskElement_HOL then deletes whatever is missing from it.
        if (taskElement.syncObjType === SyncObjType.HOL
                || taskElement.syncObjType === SyncObjType.HOLCAL
                || taskElement.syncObjType === SyncObjType.HOL_TYPE) {
            domain2ApiUpdateOrDelete_HOL(controllerState, taskElement, session)
        } else {
            // The trace check only notes elements that have no remoteTag; the deletion still goes
            // ahead by UUID when objUnid is known.
            if (logger.isTraceEnabled) {
                when (taskElement.syncObjType) {
                    SyncObjType.SITE, SyncObjType.SCHED, SyncObjType.DEV, SyncObjType.CRED -> {
                        if (taskElement.syncStateElement.remoteTag == null) {
                            if (logger.isTraceEnabled) {
                                logger.trace(controllerState.logPrefix
                                        + "domain2ApiDelete: no remoteTag for syncObjType=" + taskElement.syncObjType
                                        + " objUnid=" + taskElement.objUnid)
                            }
                        }
                    }
                    else -> {
                    }
                }
            }

            // Builds the remote object to delete from sync state alone: the remote id and the
            // synthetic UUID from objUnid, with empty names.
            val apiDelete: Any? = when (taskElement.syncObjType) {
                SyncObjType.SITE -> Location(
                        taskElement.syncStateElement.remoteTag,
                        toExternalUuid_Location(taskElement.syncStateElement),
                        "", "", "")
                // Sync state does not record which schedule kind was made for a Sched, so all
                // three are listed. Each adapter derives its own UUID, and the delete fails only
                // when all three fail.
                SyncObjType.SCHED -> listOf(
                        WeekSchedule(taskElement.syncStateElement.remoteTag, toExternalUuid_WeekSchedule(taskElement.syncStateElement),
                                "", WeekScheduleIntervals()),
                        ActionSchedule(taskElement.syncStateElement.remoteTag, toExternalUuid_ActionSchedule(taskElement.syncStateElement),
                                "", ActionScheduleForDays()),
                        AutoLockSchedulePair(toExternalUuid_AutoLockSchedulePair(taskElement.syncStateElement),
                                AutoLockSchedule(null, toExternalUuid_AutoLockSchedulePair_Normal(taskElement.syncStateElement),
                                        "", AutoLockScheduleForDays()),
                                AutoLockSchedule(null, toExternalUuid_AutoLockSchedulePair_Inverted(taskElement.syncStateElement),
                                        "", AutoLockScheduleForDays())))
                // Remote Locks are not deleted by this driver. A null apiDelete with no apiUpdate
                // makes executeSyncTaskElement return early.
                SyncObjType.DEV -> {
                    logger.info(controllerState.logPrefix
                            + "domain2ApiDelete: suppressing deletion of remote Lock for remoteTag="
                            + taskElement.syncStateElement.remoteTag)
                    null
                }
                // Deleting a credential holder needs only its id and UUID; no grants are listed.
                SyncObjType.CRED -> CredentialHolderWithGrants(
                        CredentialHolder(
                                taskElement.syncStateElement.remoteTag,
                                toExternalUuid_CredentialHolder(taskElement.syncStateElement),
                                "", null, null, null))
                else -> null
            }
            // null for any unsupported type, which leaves the element with nothing to run.
            taskElement.apiDelete = apiDelete
            if (taskElement.apiDelete == null) {
                logger.info(controllerState.logPrefix + "domain2ApiDelete: apiDelete is null for " + taskElement.syncObjType)
            }
        }
    }

    // Each helper below follows the same pattern. A missing objUnid is warned about and yields
    // null, so deletion falls back to the remote id; otherwise toSyntheticUuid combines an owner
    // number, the unid and a source kind.
    private fun toExternalUuid_Location(syncStateElement: SyncStateElement): String? {
        val objUnid = syncStateElement.objUnid
        if (objUnid == null) {
            logger.warn("toExternalUuid_Location: no objUnid for SyncStateElement with remoteTag="
                    + syncStateElement.remoteTag)
            return null
        }
        return toSyntheticUuid(0, objUnid, KoreLockUuidSource.LOCATION_FROM_Z9_SITE)
    }

    private fun toExternalUuid_WeekSchedule(syncStateElement: SyncStateElement): String? {
        val objUnid = syncStateElement.objUnid
        if (objUnid == null) {
            logger.warn("toExternalUuid_WeekSchedule: no objUnid for SyncStateElement with remoteTag=" + syncStateElement.remoteTag)
            return null
        }
        // Owner 0 with the week-schedule source; SyncAdapter_WeekSchedule derives the same value,
        // so the two address the same remote object.
        return toSyntheticUuid(0, syncStateElement.objUnid!!, KoreLockUuidSource.WEEK_SCHEDULE_FROM_Z9_SCHED)
    }

    private fun toExternalUuid_ActionSchedule(syncStateElement: SyncStateElement): String? {
        val objUnid = syncStateElement.objUnid
        if (objUnid == null) {
            logger.warn("toExternalUuid_ActionSchedule: no objUnid for SyncStateElement with remoteTag="
                    + syncStateElement.remoteTag)
            return null
        }
        // Must match SyncAdapter_ActionSchedule.toSyntheticUuid and the lookup in
        // postExecuteSyncTaskElements, which all use owner 0 with the action-schedule source.
        return toSyntheticUuid(0, objUnid, KoreLockUuidSource.ACTION_SCHEDULE_FROM_Z9_SCHED)
    }

    private fun toExternalUuid_AutoLockSchedulePair(syncStateElement: SyncStateElement): String? {
        val objUnid = syncStateElement.objUnid
        if (objUnid == null) {
            logger.warn("toExternalUuid_AutoLockSchedulePair: no objUnid for SyncStateElement with remoteTag="
                    + syncStateElement.remoteTag)
            return null
        }
        // Owner 0 gives the pair's own UUID, from which the pair adapter derives both halves.
        return toSyntheticUuid(0, objUnid, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED)
    }

    private fun toExternalUuid_AutoLockSchedulePair_Normal(syncStateElement: SyncStateElement): String? {
        val objUnid = syncStateElement.objUnid
        if (objUnid == null) {
            logger.warn("toExternalUuid_AutoLockSchedulePair_Normal: no objUnid for SyncStateElement with remoteTag="
                    + syncStateElement.remoteTag)
            return null
        }
        // Owner 1 marks the normal half of an auto-lock pair.
        return toSyntheticUuid(1, objUnid, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED)
    }

    private fun toExternalUuid_AutoLockSchedulePair_Inverted(syncStateElement: SyncStateElement): String? {
        val objUnid = syncStateElement.objUnid
        if (objUnid == null) {
            logger.warn("toExternalUuid_AutoLockSchedulePair_Inverted: no objUnid for SyncStateElement with remoteTag="
                    + syncStateElement.remoteTag)
            return null
        }
        // Owner 2 marks the inverted half of an auto-lock pair.
        return toSyntheticUuid(2, objUnid, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED)
    }

    private fun toExternalUuid_CredentialHolder(syncStateElement: SyncStateElement): String? {
        val objUnid = syncStateElement.objUnid
        if (objUnid == null) {
            logger.warn("toExternalUuid_CredentialHolder: no objUnid for SyncStateElement with remoteTag="
                    + syncStateElement.remoteTag)
            return null
        }
        // Owner 0 with the credential-holder source, the same value
        // SyncAdapter_CredentialHolderWithGrants derives.
        return toSyntheticUuid(0, syncStateElement.objUnid!!, KoreLockUuidSource.CRED_HOLDER_FROM_Z9_CRED)
    }

    override fun domain2ApiUpdate(controllerState: ControllerState,
            taskElement: ApiSyncTaskElement,
            session: Session) {
        // Holiday updates of any of the three holiday types rebuild the complete holiday schedule
        // list.
        if (taskElement.syncObjType === SyncObjType.HOL
                || taskElement.syncObjType === SyncObjType.HOLCAL
                || taskElement.syncObjType === SyncObjType.HOL_TYPE) {
            domain2ApiUpdateOrDelete_HOL(controllerState, taskElement, session)
        } else {
            val domain2KoreLockDelegate = controllerState.domain2api!!

            // Left null for unsupported types, so such elements are skipped when executed.
            var updateListJO: Any? = null
            var taskElementStr: String? = null
            when (taskElement.syncObjType) {
                SyncObjType.SITE -> {
                    val site = taskElement.obj as Site
                    val z9SiteRemoteTag = site.externalId
                    // When the Site carries a UUID-shaped externalId on a KoreLock platform, that
                    // value becomes the element's remoteTag.
                    if (z9SiteRemoteTag != null && isUuidStr(z9SiteRemoteTag) && isKoreLockPlatform(site.devPlatform)) {
                        if (logger.isDebugEnabled) {
                            logger.debug(controllerState.logPrefix + "domain2ApiUpdate: " + taskElement.syncObjType + ": setting remoteTag from externalId=" + z9SiteRemoteTag
                                    + " from " + SiteRef(site))
                        }
                        taskElement.syncStateElement.remoteTag = z9SiteRemoteTag
                    }
                    val result = domain2KoreLockDelegate.toLocation(site)
                    taskElementStr = SiteRef(site).toString()
                    // The name is trimmed and made unique against the other cached Locations
                    // before it is sent.
                    updateListJO = preProcessToAvoidBadRequest(controllerState, result, taskElementStr)
                }
                SyncObjType.SCHED -> {
                    val sched = taskElement.obj as Sched
                    val updateList = ArrayList<Any?>()
                    updateListJO = updateList
                    // A multi-level Sched becomes an ActionSchedule plus an AutoLockSchedulePair;
                    // any other Sched becomes a WeekSchedule. Each conversion that throws is
                    // logged and left out of the list.
                    if (NullSafe.equals(sched.multiLevel, true)) {
                        try {
                            updateList.add(preProcessToAvoidBadRequest(controllerState,
                                    domain2KoreLockDelegate.toActionSchedule(sched), SchedRef(sched).toString()))
                        } catch (e: SkipDomainObjectException) {
                            logger.info(controllerState.logPrefix + "domain2ApiUpdate: " + SchedRef(sched) + " to ActionSchedule: " + e)
                        } catch (e: UnconvertableDomainObjectException) {
                            logger.warn(controllerState.logPrefix + "domain2ApiUpdate: " + SchedRef(sched) + " to ActionSchedule: " + e)
                        }
                        // AutoLock
                        try {
                            // The pair is added even when the ActionSchedule failed above, so a
                            // multi-level Sched can sync partly.
                            updateList.add(preProcessToAvoidBadRequest(controllerState,
                                    domain2KoreLockDelegate.toAutoLockSchedulePair(sched), SchedRef(sched).toString()))
                        } catch (e: SkipDomainObjectException) {
                            logger.info(controllerState.logPrefix + "domain2ApiUpdate: " + SchedRef(sched) + " to AutoLockSchedulePair: " + e)
                        } catch (e: UnconvertableDomainObjectException) {
                            logger.warn(controllerState.logPrefix + "domain2ApiUpdate: " + SchedRef(sched) + " to AutoLockSchedulePair: " + e)
                        }

                    } else {
                        try {
                            updateList.add(preProcessToAvoidBadRequest(controllerState,
                                    domain2KoreLockDelegate.toWeekSchedule(sched), SchedRef(sched).toString()))
                        } catch (e: SkipDomainObjectException) {
                            logger.info(controllerState.logPrefix + "domain2ApiUpdate: " + SchedRef(sched) + " to WeekSchedule: " + e)
                        } catch (e: UnconvertableDomainObjectException) {
                            logger.warn(controllerState.logPrefix + "domain2ApiUpdate: " + SchedRef(sched) + " to WeekSchedule: " + e)
                        }

                    }
                    // If nothing converted, apiUpdate is null and the element is skipped when
                    // executed.
                    if (updateList.isEmpty()) {
                        logger.warn(controllerState.logPrefix + "domain2ApiUpdate: " + SchedRef(sched) + ": not able to convert to any type of schedule")
                        updateListJO = null
                    }
                }
                SyncObjType.DEV -> {
                    val dev = taskElement.obj as Dev
                    // Only doors sync as DEV. Any other device type throws
                    // SkipDomainObjectException, which the callers of this method catch.
                    if (dev.devType !== DevType.DOOR) {
                        throw SkipDomainObjectException("DevType " + dev.devType)
                    }
                    val door = ObjectModel.proxySafeCast(dev, Door::class.java)
                    // A Door already linked to a lock uses its externalId as remoteTag. Locks have
                    // no synthetic UUID, so the remote id is their only key.
                    if (dev.externalId != null) {
                        if (logger.isDebugEnabled) {
                            logger.debug(controllerState.logPrefix + "domain2ApiUpdate: " + taskElement.syncObjType + ": setting remoteTag from Door.externalId=" + door.externalId)
                        }
                        taskElement.syncStateElement.remoteTag = door.externalId
                    }
                    val z9RelevantKoreLockCache = controllerState.cache!!.correlationCache
                    // The correlation cache lets the converter resolve the lock settings' schedule
                    // references to remote ids.
                    val result = domain2KoreLockDelegate.toLockWithSettings(door!!, z9RelevantKoreLockCache)
                    taskElementStr = DoorRef(door).toString()
                    updateListJO = preProcessToAvoidBadRequest(controllerState, result, taskElementStr)
                }
                // The Sched map, holiday types and their bit masks from the correlation cache let
                // the converter turn credential access into grants. Grants pointing at missing
                // locks or schedules are then removed.
                SyncObjType.CRED -> {
                    val z9RelevantKoreLockCache = controllerState.cache!!.correlationCache
                    val result = domain2KoreLockDelegate.toCredentialHolderWithUnboundGrants(
                            taskElement.obj as Cred,
                            z9RelevantKoreLockCache.schedMap,
                            z9RelevantKoreLockCache.allHolTypes,
                            z9RelevantKoreLockCache.holTypesBitMaskMap)
                    taskElementStr = CredRef(taskElement.obj).toString()
                    updateListJO = preProcessToAvoidBadRequest(controllerState, result, taskElementStr)
                }
                // A door privilege sends nothing itself. It yields the unids of the credentials it
                // touches, and executeSyncTaskElement_PRIV forces those credentials to resync.
                SyncObjType.PRIV -> {
                    val priv = taskElement.obj as Priv
                    if (priv.privType === PrivType.DOOR) {
                        val doorAccessPriv = ObjectModel.proxySafeCast(priv, DoorAccessPriv::class.java)!!
                        val credUnids = credUnidsReferencedByPriv(doorAccessPriv)
                        if (logger.isDebugEnabled) {
                            logger.debug(controllerState.logPrefix + "domain2ApiUpdate: "
                                    + DoorAccessPrivRef(doorAccessPriv) + " -> credUnids.size: " + credUnids.size)
                        }
                        // An empty set, like a non-door privilege, leaves apiUpdate null, so
                        // nothing runs.
                        updateListJO = if (credUnids.isEmpty()) null else credUnids
                    }
                }
                else -> logger.warn(controllerState.logPrefix + "domain2ApiUpdate: unknown/unsupported: " + taskElement.syncObjType)
            }
            taskElement.apiUpdate = updateListJO
            if (logger.isDebugEnabled) {
                logger.debug(controllerState.logPrefix + "domain2ApiUpdate: " + taskElement.syncObjType + ": " + taskElement.apiUpdate)
            }
        }
    }

    private fun deleteGrantsReferencingWeekSchedule(controllerState: ControllerState, weekSchedule: WeekSchedule) {
        // A week schedule without a remote id can have no grants pointing at it, so nothing is
        // done.
        val weekScheduleId = weekSchedule.id ?: return
        val cache = controllerState.cache!!
        val api = controllerState.api!!

        if (logger.isDebugEnabled)
            logger.debug("${controllerState.logPrefix}deleteGrantsReferencingWeekSchedule: weekScheduleId=$weekScheduleId")

        // Grants are collected first and deleted afterwards, so the cache is not changed while its
        // list is being walked.
        val grantsToDelete = mutableListOf<Pair<String, Grant>>()

        for (credentialHolderWithGrants in cache.allCredentialHolderWithGrants) {
            val credentialHolderId = credentialHolderWithGrants.credentialHolder.id!!
            // A holder can have several grants on this schedule; each one is listed.
            for (grant in credentialHolderWithGrants.grants) {
                if (grant.weekScheduleId == weekScheduleId) {
                    grantsToDelete.add(Pair(credentialHolderId, grant))
                }
            }
        }

        for ((credentialHolderId, grant) in grantsToDelete) {
            val grantId = grant.id!!
            logger.info("${controllerState.logPrefix}deleteGrantsReferencingWeekSchedule: " +
                    "Deleting grant $grantId (credentialHolder=$credentialHolderId) that references weekScheduleId=$weekScheduleId")

            try {
                // Each grant is deleted on its own. After a successful delete, the cached holder
                // is replaced by a copy without that grant.
                api.deleteGrant(credentialHolderId, grantId)

                // Update the cache
                val cachedCredHolderWithGrants = cache.getCredentialHolderWithGrants(credentialHolderId)
                if (cachedCredHolderWithGrants != null) {
                    val updatedGrants = cachedCredHolderWithGrants.grants.filter { it.id != grantId }.toMutableList()
                    val updatedCredHolderWithGrants = CredentialHolderWithGrants(
                        cachedCredHolderWithGrants.credentialHolder,
                        updatedGrants
                    )
                    cache.updateCredentialHolderWithGrants(updatedCredHolderWithGrants)
                }
            } catch (e: HttpStatusCodeException) {
                // A 404 means the grant is already gone and is only logged at debug. Other status
                // errors are warned and the loop moves on, so the schedule delete that follows
                // still runs.
                if (e.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    if (logger.isDebugEnabled)
                        logger.debug("${controllerState.logPrefix}deleteGrantsReferencingWeekSchedule: " +
                                "Grant $grantId already deleted (404)")
                } else {
                    logger.warn("${controllerState.logPrefix}deleteGrantsReferencingWeekSchedule: " +
                            "Failed to delete grant $grantId: $e")
                }
            }
        }
    }

    private fun clearDoorScheduleReferencesBeforeScheduleDeletion(controllerState: ControllerState, schedUnid: Int) {
        val cache = controllerState.cache!!
        val api = controllerState.api!!
        val correlationCache = cache.correlationCache

        if (logger.isDebugEnabled)
            logger.debug("${controllerState.logPrefix}clearDoorScheduleReferencesBeforeScheduleDeletion: schedUnid=$schedUnid")

        // Get the IDs we need to clear
        val actionScheduleId = correlationCache.actionScheduleMap[schedUnid]
        // These remote ids come from the correlation cache; any of them is null when that kind was
        // never created for this Sched.
        val autoLockScheduleId_Normal = correlationCache.autoLockScheduleMap_Normal[schedUnid]
        val autoLockScheduleId_Inverted = correlationCache.autoLockScheduleMap_Inverted[schedUnid]

        // Find all locks that reference any of these schedules
        val locksToUpdate = mutableListOf<LockWithSettings>()

        for (lockWithSettings in cache.allLockWithSettings) {
            var needsUpdate = false

            // A lock needs an update when its action schedule or its auto-lock schedule is one of
            // this Sched's remote schedules.
            if (actionScheduleId != null && lockWithSettings.settings.actionScheduleId == actionScheduleId) {
                needsUpdate = true
            }
            if (autoLockScheduleId_Normal != null && lockWithSettings.settings.autoLockScheduleId == autoLockScheduleId_Normal) {
                needsUpdate = true
            }
            if (autoLockScheduleId_Inverted != null && lockWithSettings.settings.autoLockScheduleId == autoLockScheduleId_Inverted) {
                needsUpdate = true
            }

            if (needsUpdate) {
                locksToUpdate.add(lockWithSettings)
            }
        }

        for (lockWithSettings in locksToUpdate) {
            val lockId = lockWithSettings.lock.id!!
            // Only the matching references are cleared, and the other schedule id is kept. For
            // example, an actionScheduleId equal to this Sched's with an autoLockScheduleId
            // pointing elsewhere sets only actionScheduleId to null.
            val updatedSettings = lockWithSettings.settings.copy(
                actionScheduleId = if (lockWithSettings.settings.actionScheduleId == actionScheduleId) null else lockWithSettings.settings.actionScheduleId,
                autoLockScheduleId = if (lockWithSettings.settings.autoLockScheduleId == autoLockScheduleId_Normal || lockWithSettings.settings.autoLockScheduleId == autoLockScheduleId_Inverted) null else lockWithSettings.settings.autoLockScheduleId
            )

            logger.info("${controllerState.logPrefix}clearDoorScheduleReferencesBeforeScheduleDeletion: " +
                    "Updating lock $lockId to clear schedule references for schedUnid=$schedUnid")

            try {
                // The API is updated first, then the cache. A status error leaves both unchanged
                // for that lock and is logged.
                api.updateLockSettings(lockId, updatedSettings)

                // Update the cache
                val updatedLockWithSettings = LockWithSettings(lockWithSettings.lock, updatedSettings)
                cache.updateLockWithSettings(updatedLockWithSettings)
            } catch (e: HttpStatusCodeException) {
                logger.warn("${controllerState.logPrefix}clearDoorScheduleReferencesBeforeScheduleDeletion: " +
                        "Failed to update lock $lockId: $e")
            }
        }
    }

    private fun preProcessToAvoidBadRequest(controllerState: ControllerState, result: CredentialHolderWithGrants, taskElementStr: String): CredentialHolderWithGrants {
        val cache = controllerState.cache!!

        // remove any grants which have a lockId that doesn't exist in the cache
        // remove any grants which have a (non null) weekScheduleId that doesn't exist in the cache
        // remove any grants which have a (non null) holidaySchedule that doesn't exist in the cache

        val grantsToRemove = mutableListOf<Grant>()
        // A grant is dropped when its lock is not cached, or when it has a week or holiday
        // schedule id that is not cached. A grant failing several checks is listed more than once,
        // which removeAll handles.
        for (grant in result.grants) {
            val lockId = grant.lockId
            if (cache.getLockWithSettings(lockId) == null) {
                logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: removing grant for lockId=${lockId} because lock does not exist")
                grantsToRemove.add(grant)
            }
            val weekScheduleId = grant.weekScheduleId
            if (weekScheduleId != null && cache.getWeekSchedule(weekScheduleId) == null) {
                logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: removing grant for weekScheduleId=${weekScheduleId} because weekSchedule does not exist")
                grantsToRemove.add(grant)
            }
            val holidayScheduleId = grant.holidayScheduleId
            if (holidayScheduleId != null && cache.getHolidaySchedule(holidayScheduleId) == null) {
                logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: removing grant for holidayScheduleId=${holidayScheduleId} because holidaySchedule does not exist")
                grantsToRemove.add(grant)
            }
        }
        // The list is changed in place, and the same object is returned.
        result.grants.removeAll(grantsToRemove)
        return result
    }

    private fun preProcessToAvoidBadRequest(controllerState: ControllerState, result: LockWithSettings, taskElementStr: String): LockWithSettings {
        val cache = controllerState.cache!!
        // Stale schedule references are only logged; the settings are returned unchanged.

        val actionScheduleId = result.settings.actionScheduleId
        // These ids come from the correlation cache, so a miss here means that cache and the API
        // cache differ. It is logged at error level and nothing else.
        if (actionScheduleId != null && cache.getActionSchedule(actionScheduleId) == null) {
            logger.error("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: actionScheduleId=${actionScheduleId} does not exist in cache (this should not happen)")
        }
        val autoLockScheduleId = result.settings.autoLockScheduleId
        if (autoLockScheduleId != null && cache.getAutoLockSchedule(autoLockScheduleId) == null) {
            logger.error("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: autoLockScheduleId=${autoLockScheduleId} does not exist in cache (this should not happen)")
        }
        return result
    }

    private fun preProcessToAvoidBadRequest(controllerState: ControllerState, resultParam: WeekSchedule, taskElementStr: String): WeekSchedule {
        var result = resultParam

        // Trim the name to 255 characters if needed
        if (result.name.length > KORELOCK_MAX_NAME_LENGTH) {
            // trimNameToKoreLockMax shortens the name to KORELOCK_MAX_NAME_LENGTH, which the log
            // gives as 255.
            logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: trimming name to 255 characters")
            result = result.copy(name = trimNameToKoreLockMax(result.name))
        }

        // Check for name uniqueness
        val cache = controllerState.cache!!
        // Holds the names of every other cached week schedule. The object itself is left out
        // through refersToSameObject, so an unchanged name is not renamed against itself.
        val existingNames = mutableSetOf<String>()

        for (existing in cache.allWeekSchedule) {
            // Skip if this object refers to the same KoreLock object as the input
            if (refersToSameObject(existing, result)) continue

            existingNames.add(existing.name)
        }

        // If the name already exists among different KoreLock objects, make it unique
        if (existingNames.contains(result.name)) {
            // makeNameUnique picks a name not in existingNames. Only the outgoing object is
            // renamed, and the Sched keeps its local name.
            val newName = makeNameUnique(result.name, existingNames)
            logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: checking WeekSchedule with id=${result.id}, found existing WeekSchedule with same name '${result.name}', will use new name: '$newName'")
            result = result.copy(name = newName)
        }

        return result
    }

    private fun refersToSameObject(existing: WeekSchedule, result: WeekSchedule): Boolean {
        // If both objects have a non-null id, compare by id
        if (existing.id != null && result.id != null) {
            // When both ids are set, the ids alone decide, even if the UUIDs differ.
            return existing.id == result.id
        }
        // If one or both has null id, compare by externalUuid if both have non-null externalUuid
        if (existing.externalUuid != null && result.externalUuid != null) {
            // With an id missing on either side, equal non-null UUIDs mean the same object. For
            // example, a new schedule with UUID U matches a cached one with id 5 and UUID U.
            return existing.externalUuid == result.externalUuid
        }
        // If we can't definitively determine they're the same, assume they're different
        return false
    }

    private fun preProcessToAvoidBadRequest(controllerState: ControllerState, resultParam: ActionSchedule, taskElementStr: String): ActionSchedule {
        var result = resultParam

        // Trim the name to 255 characters if needed
        if (result.name.length > KORELOCK_MAX_NAME_LENGTH) {
            logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: trimming name to 255 characters")
            // Trimmed the same way as the week schedule name.
            result = result.copy(name = trimNameToKoreLockMax(result.name))
        }

        // Check for name uniqueness
        val cache = controllerState.cache!!
        val existingNames = mutableSetOf<String>()

        // The name check runs against cached action schedules only, so a week schedule with the
        // same name does not count.
        for (existing in cache.allActionSchedule) {
            // Skip if this object refers to the same KoreLock object as the input
            if (refersToSameObject(existing, result)) continue

            existingNames.add(existing.name)
        }

        // If the name already exists among different KoreLock objects, make it unique
        if (existingNames.contains(result.name)) {
            // The renamed copy goes to the API; the cache still holds the old names until the
            // adapter writes the reply.
            val newName = makeNameUnique(result.name, existingNames)
            logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: checking ActionSchedule with id=${result.id}, found existing ActionSchedule with same name '${result.name}', will use new name: '$newName'")
            result = result.copy(name = newName)
        }

        return result
    }

    private fun refersToSameObject(existing: ActionSchedule, result: ActionSchedule): Boolean {
        // If both objects have a non-null id, compare by id
        if (existing.id != null && result.id != null) {
            return existing.id == result.id
        }
        // If one or both has null id, compare by externalUuid if both have non-null externalUuid
        if (existing.externalUuid != null && result.externalUuid != null) {
            return existing.externalUuid == result.externalUuid
        }
        // If we can't definitively determine they're the same, assume they're different
        return false
    }

    private fun preProcessToAvoidBadRequest(controllerState: ControllerState, resultParam: AutoLockSchedulePair, taskElementStr: String): AutoLockSchedulePair {
        var result = resultParam
        // Each half is trimmed on its own. result is recopied every time, so it always holds the
        // latest halves.
        var normal: AutoLockSchedule? = result.normal
        var inverted: AutoLockSchedule? = result.inverted

        // Trim names to 255 characters if needed
        if (normal != null && normal.name.length > KORELOCK_MAX_NAME_LENGTH) {
            logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: trimming name to 255 characters")
            normal = normal.copy(name = trimNameToKoreLockMax(normal.name))
            result = result.copy(normal = normal)
        }
        if (inverted != null && inverted.name.length > KORELOCK_MAX_NAME_LENGTH) {
            logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: trimming name to 255 characters")
            inverted = inverted.copy(name = trimNameToKoreLockMax(inverted.name))
            result = result.copy(inverted = inverted)
        }

        val cache = controllerState.cache!!
        val existingNames = mutableSetOf<String>()
        // Both halves are checked against all cached auto-lock schedules except the two halves
        // themselves.
        for (existing in cache.allAutoLockSchedule) {
            // Skip if this object refers to the same KoreLock object as either input
            if ((normal != null && refersToSameObject(existing, normal)) || (inverted != null && refersToSameObject(existing, inverted))) continue
            existingNames.add(existing.name)
        }

        // Check normal schedule name
        if (normal != null && existingNames.contains(normal.name)) {
            // The normal and inverted halves are made unique one after the other against the same
            // name set.
            val newName = makeNameUnique(normal.name, existingNames)
            logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: checking (normal) AutoLockSchedule with id=${normal.id}, found existing AutoLockSchedule with same name '${normal.name}', will use new name: '$newName'")
            normal = normal.copy(name = newName)
            result = result.copy(normal = normal)
        }

        // Check inverted schedule name
        if (inverted != null && existingNames.contains(inverted.name)) {
            val newName = makeNameUnique(inverted.name, existingNames)
            logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: checking (inverted) AutoLockSchedule with id=${inverted.id}, found existing AutoLockSchedule with same name '${inverted.name}', will use new name: '$newName'")
            inverted = inverted.copy(name = newName)
            result = result.copy(inverted = inverted)
        }

        return result
    }

    private fun refersToSameObject(existing: AutoLockSchedule, result: AutoLockSchedule): Boolean {
        // If both objects have a non-null id, compare by id
        if (existing.id != null && result.id != null) {
            return existing.id == result.id
        }
        // If one or both has null id, compare by externalUuid if both have non-null externalUuid
        if (existing.externalUuid != null && result.externalUuid != null) {
            return existing.externalUuid == result.externalUuid
        }
        // If we can't definitively determine they're the same, assume they're different
        return false
    }

    private fun preProcessToAvoidBadRequest(controllerState: ControllerState, resultParam: Location, taskElementStr: String): Location {
        var result = resultParam

        // Trim the name to 255 characters if needed
        if (result.name.length > KORELOCK_MAX_NAME_LENGTH) {
            logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: trimming name to 255 characters")
            // Trimmed the same way as the schedule names.
            result = result.copy(name = trimNameToKoreLockMax(result.name))
        }

        // Check for name uniqueness
        val cache = controllerState.cache!!
        val existingNames = mutableSetOf<String>()

        // Locations are checked only against other cached Locations.
        for (existing in cache.allLocation) {
            // Skip if this object refers to the same KoreLock object as the input
            if (refersToSameObject(existing, result)) continue

            existingNames.add(existing.name)
        }

        // If the name already exists among different KoreLock objects, make it unique
        if (existingNames.contains(result.name)) {
            val newName = makeNameUnique(result.name, existingNames)
            logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: checking Location with id=${result.id}, found existing Location with same name '${result.name}', will use new name: '$newName'")
            result = result.copy(name = newName)
        }

        return result
    }

    private fun refersToSameObject(existing: Location, result: Location): Boolean {
        // If both objects have a non-null id, compare by id
        if (existing.id != null && result.id != null) {
            return existing.id == result.id
        }
        // If one or both has null id, compare by externalUuid if both have non-null externalUuid
        if (existing.externalUuid != null && result.externalUuid != null) {
            return existing.externalUuid == result.externalUuid
        }
        // If we can't definitively determine they're the same, assume they're different
        return false
    }

  private fun domain2ApiUpdateOrDelete_HOL(
      controllerState: ControllerState,
      taskElement: ApiSyncTaskElement,
      session: Session,
  ) {
    // With no holiday calendar stored, an empty HolCal is converted instead.
    var holCal = DbFacade.getSingletonHolCal(session, controllerState.accountRef)
    if (holCal == null) {
      holCal = HolCal()
    }
    // Holiday types for the controller's account, or all holiday types when it has none.
    val holTypes =
        if (controllerState.accountRef == null) {
          DbFacade.getAllHolTypesAsList(session)
        } else {
          DbFacade.getAllHolTypesForAccountAsList(session, controllerState.accountRef!!.unid)
        }
    with(controllerState.domain2api!!) {
      // The same full list serves both update and delete; the comparison with the remote side
      // happens in executeSyncTaskElement_HOL.
      taskElement.apiUpdate = toHolidaySchedules(holCal, holTypes)
    }
  }

  override fun executeSyncTaskElement(controllerState: ControllerState, taskElement: ApiSyncTaskElement) {
    // An element with neither apiUpdate nor apiDelete does nothing, which covers skipped
    // conversions and the suppressed Lock deletes.
    if (taskElement.apiUpdate != null) {
      if (logger.isDebugEnabled) {
        logger.debug(
            controllerState.logPrefix +
                "executeSyncTaskElement: syncObjType=${taskElement.syncObjType}, apiUpdate: ${taskElement.apiUpdate}, syncUpdateSpec=${taskElement.syncUpdateSpec}")
      }
    } else if (taskElement.apiDelete != null) {
      if (logger.isDebugEnabled) {
        logger.debug(
            controllerState.logPrefix +
                "executeSyncTaskElement: syncObjType=${taskElement.syncObjType}, apiDelete: ${taskElement.apiDelete}")
      }
    } else {
      if (logger.isDebugEnabled) {
        logger.debug(
            controllerState.logPrefix +
                "executeSyncTaskElement: syncObjType=${taskElement.syncObjType}, apiUpdate and apiDelete both null")
      }
      return
    }
    // READ_ONLY blocks every remote write. The element is logged and skipped after the debug
    // output above.
    if (READ_ONLY) {
      logger.warn(controllerState.logPrefix + "executeSyncTaskElement: READ_ONLY")
      return
    }

    when (taskElement.syncObjType) {
      // Locations have a single object per element, so the adapter runs directly.
      SyncObjType.SITE -> SyncAdapter_Location().executeSyncTaskElement(controllerState, taskElement)
      SyncObjType.SCHED -> {
        // Each schedule item is synced on its own; the first exception is rethrown only if every item failed.
        if (taskElement.apiUpdate != null) {
          // Each item goes through a copy of the element with apiUpdate set to that item alone, so
          // each adapter sees one object of its own type.
          val items = taskElement.apiUpdate as List<Any>
          val exceptions = mutableListOf<Throwable>()
          var schedSyncRunnableCreateNeedsUpdate = false
          items.forEach { item ->
            try {
              var newTaskElement = taskElement.copy(apiUpdate = item)
              val result: ExecuteSyncTaskElementResult
              when (item) {
                is WeekSchedule -> {
                  result = SyncAdapter_WeekSchedule().executeSyncTaskElement(controllerState, newTaskElement)
                }

                is ActionSchedule -> {
                  result = SyncAdapter_ActionSchedule().executeSyncTaskElement(controllerState, newTaskElement)
                }

                is AutoLockSchedulePair -> {
                  result = SyncAdapter_AutoLockSchedulePair().executeSyncTaskElement(controllerState, newTaskElement)
                }

                else -> {
                  logger.warn(
                      controllerState.logPrefix + "executeSyncTaskElement: SCHED: apiUpdate: unknown type: $item")
                  result = ExecuteSyncTaskElementResult()
                }
              }

              // A newly created schedule of any kind, or an updated auto-lock pair, makes the
              // credentials and doors that use the Sched resync. Only one cascade task is queued
              // after the loop, however many items asked for it.
              if (result.created) {
                logger.info(controllerState.logPrefix +
                    "executeSyncTaskElement: SCHED: created " + item::class.java.simpleName + ": submitting submitCascadeSchedSyncRunnable for schedUnid=${taskElement.objUnid}")
                schedSyncRunnableCreateNeedsUpdate = true
              } else if (result.updated && (item is AutoLockSchedulePair)) {
                logger.info(controllerState.logPrefix +
                    "executeSyncTaskElement: SCHED: updated " + item::class.java.simpleName + ": submitting submitCascadeSchedSyncRunnable for schedUnid=${taskElement.objUnid}")
                schedSyncRunnableCreateNeedsUpdate = true
              }
            } catch (e: HttpStatusCodeException) {
              logger.warn(controllerState.logPrefix + "executeSyncTaskElement: SCHED: apiUpdate: $item: " + e)
              exceptions.add(e)
            }
          } // forEach

          // The cascade runs later on the executor, after this element has finished.
          if (schedSyncRunnableCreateNeedsUpdate) {
            getExecutor().submit(
                controllerState.controllerUnid, controllerState.logPrefix,
                CascadeSchedSyncRunnable(controllerState.controllerUnid!!, taskElement.objUnid))
          }

          // With an ActionSchedule and an AutoLockSchedulePair, one failing gives 1 exception out
          // of 2 and nothing is thrown; both failing rethrows the first. Exceptions other than
          // HttpStatusCodeException leave the loop at once.
          if (exceptions.size == items.size) {
            throw exceptions[0]
          }
        } else if (taskElement.apiDelete != null) {
          // The delete list comes from domain2ApiDelete: one WeekSchedule, one ActionSchedule and
          // one AutoLockSchedulePair.
          val items = taskElement.apiDelete as List<*>

          if (logger.isTraceEnabled) {
            logger.trace(controllerState.logPrefix + "executeSyncTaskElement: SCHED: apiDelete: list of size ${items.size}")
          }

          val exceptions = mutableListOf<Throwable>()
          items.forEach { item ->
            try {
              when (item) {
                is WeekSchedule -> {
                  // Grants that use the week schedule are deleted before it, so the remote side no
                  // longer refers to it when its delete is sent.
                  deleteGrantsReferencingWeekSchedule(controllerState, item)
                  // Each adapter receives the whole element but derives its own kind's UUID from
                  // objUnid, so the three deletes address three different remote objects.
                  SyncAdapter_WeekSchedule().executeSyncTaskElement(controllerState, taskElement)
                }

                is ActionSchedule -> {
                  // Lock settings that refer to the action or auto-lock schedules are cleared
                  // before those schedules are deleted.
                  clearDoorScheduleReferencesBeforeScheduleDeletion(controllerState, taskElement.objUnid)
                  SyncAdapter_ActionSchedule().executeSyncTaskElement(controllerState, taskElement)
                }

                is AutoLockSchedulePair -> {
                  clearDoorScheduleReferencesBeforeScheduleDeletion(controllerState, taskElement.objUnid)
                  SyncAdapter_AutoLockSchedulePair().executeSyncTaskElement(controllerState, taskElement)
                }

                else -> {
                  logger.warn(
                      controllerState.logPrefix + "executeSyncTaskElement: SCHED: apiDelete: unknown type: $item")
                }
              }
            } catch (e: HttpStatusCodeException) {
              logger.warn(controllerState.logPrefix + "executeSyncTaskElement: SCHED: apiDelete: $item: " + e)
              exceptions.add(e)
            }
          } // forEach

          // As with updates, the first error is thrown only when all three deletes failed.
          if (exceptions.size == items.size) {
            throw exceptions[0]
          }
        }
      }

      SyncObjType.DEV -> {
        // Remote Locks are never deleted; the delete is dropped before the adapter runs.
        if (taskElement.apiDelete != null) {
          // Clearing apiDelete here means the adapter gets an element with no action unless
          // apiUpdate is also set.
          logger.info(controllerState.logPrefix + "executeSyncTaskElement: suppressing deletion of remote Lock for ${taskElement.syncStateElement.remoteTag}")
          taskElement.apiDelete = null
        }
        // Creates or updates the Lock by remoteTag, since locks have no synthetic UUID.
        SyncAdapter_LockWithSettings().executeSyncTaskElement(controllerState, taskElement)
      }

      SyncObjType.CRED -> {
        SyncAdapter_CredentialHolderWithGrants().executeSyncTaskElement(controllerState, taskElement)
      }

      SyncObjType.PRIV -> {
        // Privileges send nothing remotely; they only force credential resyncs.
        executeSyncTaskElement_PRIV(controllerState, taskElement)
      }

      SyncObjType.HOL -> {
        // HOL, HOLCAL and HOL_TYPE elements all carry the same full holiday list and share one
        // handler.
        executeSyncTaskElement_HOL(controllerState, taskElement)
      }

      SyncObjType.HOLCAL -> {
        executeSyncTaskElement_HOL(controllerState, taskElement)
      }

      SyncObjType.HOL_TYPE -> {
        executeSyncTaskElement_HOL(controllerState, taskElement)
      }

      else -> {
      }
    }
  }

  private fun executeSyncTaskElement_HOL(controllerState: ControllerState, taskElement: ApiSyncTaskElement) {
    // Used only in log text, so holiday work logs as HOL whatever the element's own type.
    val syncObjType = SyncObjType.HOL
    val controllerCache = controllerState.cache!!
    val api = controllerState.api!!

    // Holiday elements always carry the full schedule list, deletes included, so a null here is an
    // error.
    if (taskElement.apiUpdate == null) {
      throw IllegalArgumentException("No apiUpdate")
    }

    with(taskElement.apiUpdate) {
      @Suppress("UNCHECKED_CAST")
      val apiUpdates = this as List<HolidaySchedule>
      // Every desired schedule must have an externalUuid; a null one makes the !! throw.
      val apiUpdatesByUuid =
          apiUpdates.associateBy { it.externalUuid!! }
              .toMap(HashMap())
      val apiCaches = controllerCache.allHolidaySchedule
      // Cached schedules without an externalUuid are left out of this map, so they can never be
      // updated here.
      val apiCachesByUuid =
          apiCaches.asSequence()
              .mapNotNull {
                if (it.externalUuid == null) {
                  logger.warn(
                      controllerState.logPrefix +
                          "executeSyncTaskElement_HOL: " +
                          "cached holidaySchedule has null externalUuid, ignoring: $it")
                  null
                } else {
                  it
                }
              }
              .associateBy { it.externalUuid!! }
              .toMap(HashMap())
      val delete = mutableListOf<HolidaySchedule>()
      val create = mutableListOf<HolidaySchedule>()
      val update = mutableListOf<HolidaySchedule>()

      // delete holds schedules that are cached but not desired, create those desired but not
      // cached, and update those in both that differ.
      apiCaches.forEach {
        if (it.externalUuid == null) {
          logger.warn(
              controllerState.logPrefix + "executeSyncTaskElement_HOL: "
                  + "skipping cached holidaySchedule with null externalUuid for delete check: " + it)
        } else if (!apiUpdatesByUuid.containsKey(it.externalUuid)) {
          delete.add(it)
        }
      }
      apiUpdates.forEach {
        if (!apiCachesByUuid.containsKey(it.externalUuid)) {
          create.add(it)
        }
      }
      apiUpdates.forEach {
        val cached: HolidaySchedule? = apiCachesByUuid[it.externalUuid]
        if (cached != null) {
          // Compare without the remote id, which the update never carries
          val cachedWithoutId = HolidaySchedule(null, cached.externalUuid, cached.name, cached.intervals)
          // This is data-class equality with the cached id removed. A cached (id 7, U, name,
          // intervals) against a desired (null, U, same name, same intervals) compares equal, and
          // no call is made.
          if (it != cachedWithoutId) {
            if (logger.isDebugEnabled) {
              logger.debug(controllerState.logPrefix + "executeSyncTaskElement_HOL: " + "changed:")
            }
            if (logger.isDebugEnabled) {
              logger.debug(controllerState.logPrefix + "executeSyncTaskElement_HOL: " + " cached=" + cachedWithoutId)
            }
            if (logger.isDebugEnabled) {
              logger.debug(controllerState.logPrefix + "executeSyncTaskElement_HOL: " + " update=" + it)
            }
            update.add(it)
          } else {
            if (logger.isTraceEnabled) {
              logger.trace(controllerState.logPrefix + "executeSyncTaskElement_HOL: " + "no change")
            }
            if (logger.isTraceEnabled) {
              logger.trace(controllerState.logPrefix + "executeSyncTaskElement_HOL: " + " cached=" + cachedWithoutId)
            }
            if (logger.isTraceEnabled) {
              logger.trace(controllerState.logPrefix + "executeSyncTaskElement_HOL: " + " update=" + it)
            }
          }

        }
      }

      // Creates run first, then updates, then deletes. Each API reply goes into the cache at once,
      // so a failure partway leaves the cache matching the calls already made.
      create.forEach {
        val response = api.createHolidaySchedule(it)
        if (logger.isDebugEnabled) {
          logger.debug(controllerState.logPrefix +
              "executeSyncTaskElement (${syncObjType}): " + "created: " + response)
        }
        controllerCache.createHolidaySchedule(response)
      }
      update.forEach {
        // The remote id comes from the cached copy, since the desired schedule has none.
        val id = apiCachesByUuid[it.externalUuid]!!.id!!
        val response = api.updateHolidaySchedule(id, it)
        if (logger.isDebugEnabled) {
          logger.debug(controllerState.logPrefix +
              "executeSyncTaskElement (${syncObjType}): " + "updated: " + response)
        }
        controllerCache.updateHolidaySchedule(response)
      }

      delete.forEach {
        // Deleted by remote id; the id comes from the cache, which only holds schedules the API
        // returned.
        api.deleteHolidaySchedule(it.id!!)
        if (logger.isDebugEnabled) {
          logger.debug(controllerState.logPrefix +
              "executeSyncTaskElement (${syncObjType}): " + "deleted: " + it.id)
        }
        controllerCache.deleteHolidaySchedule(it.id!!)
      }
    }
  }

  private fun executeSyncTaskElement_PRIV(controllerState: ControllerState, taskElement: ApiSyncTaskElement) {
    @Suppress("UNCHECKED_CAST")
    val credUnids = taskElement.apiUpdate as Set<Int>
    // The set was built in domain2ApiUpdate from the privilege's referenced credentials.
    logger.info(controllerState.logPrefix + "executeSyncTaskElement_PRIV invoking rewindObjVersionToForceSync with credUnids.size=${credUnids.size}")
    // Rewinding the object versions makes the CRED sync pick those credentials up again. Nothing
    // is sent to the API for the privilege itself.
    rewindObjVersionToForceSync(controllerState, SyncObjType.CRED, credUnids)
  }


    override fun postExecuteSyncTaskElements(
        controllerState: ControllerState,
        taskElements: List<ApiSyncTaskElement>
    ) {
        var cache: KoreLockApiCache = controllerState.cache!!
        var correlationCache: CorrelationCache = cache.getCorrelationCache()
        // The first pass keeps the correlation cache in step with SCHED elements; the second links
        // newly created Doors and Sites to their remote ids.
        for (taskElement in taskElements) {
            if (taskElement.syncObjType == SyncObjType.SCHED) {
                if (taskElement.apiUpdate != null) {
                    // A Sched already mapped keeps its mapping. An unmapped one takes the
                    // remoteTag found in syncUpdateSpec after execution; with none, it stays
                    // unmapped and a warning is logged.
                    if (!correlationCache.getSchedMap().containsKey(taskElement.objUnid)) {

                        // map the Sched to the remote schedule created for it
                        var syncUpdateSpec: SyncUpdateSpec? = taskElement.syncUpdateSpec
                        var remoteTag: String? = syncUpdateSpec?.remoteTag
                        if (remoteTag != null) {
                            if (logger.isDebugEnabled) {
                                logger.debug(
                                    controllerState.getLogPrefix() + "postExecuteSyncTaskElements: updating CorrelationCache with " +
                                            "Sched unid=" + taskElement.objUnid + " -> " + remoteTag
                                )
                            }
                            correlationCache.getSchedMap().put(taskElement.objUnid, remoteTag)
                        } else {
                            logger.warn(
                                controllerState.getLogPrefix() +
                                        "postExecuteSyncTaskElements: no remoteTag for Sched unid=" + taskElement.objUnid +
                                        ", cannot update CorrelationCache"
                            )
                        }
                    } else {
                        logger.info(
                            controllerState.getLogPrefix() + "postExecuteSyncTaskElements: CorrelationCache already contains " +
                                    "Sched unid=" + taskElement.objUnid
                        )
                    }

                // Action and auto-lock schedule ids are looked up in the cache by the Sched's
                // synthetic UUIDs. Owner 0 is used for the action schedule, 1 for normal and 2 for
                // inverted.
                run {
                    // automatically join ActionSchedule with Sched
                    if (!correlationCache.getActionScheduleMap().containsKey(taskElement.objUnid)) {
                        val externalUuid: String = toSyntheticUuid(
                            0,
                            taskElement.objUnid, KoreLockUuidSource.ACTION_SCHEDULE_FROM_Z9_SCHED
                        )
                        // A schedule kind not created for this Sched is not in the cache, and its
                        // map stays unchanged.
                        val found = controllerState.getCache()!!.getActionScheduleByExternalUuid(externalUuid)
                        if (found != null) {
                            if (found.id != null) {
                                if (logger.isDebugEnabled) {
                                    logger.debug(
                                        controllerState.getLogPrefix()
                                                + "postExecuteSyncTaskElements: updating CorrelationCache with "
                                                + "ActionSchedule for Sched unid="
                                                + taskElement.objUnid + " -> " + found.id
                                    )
                                }
                                correlationCache.getActionScheduleMap().put(taskElement.objUnid, found.id)
                            }
                        }
                    }
                }
                // Same lookup for the normal auto-lock half; a cached schedule without an id is
                // not mapped.
                run {
                    // automatically join AutoLockSchedule Normal with Sched
                    if (!correlationCache.getAutoLockScheduleMap_Normal().containsKey(taskElement.objUnid)) {
                        val externalUuid: String = toSyntheticUuid(
                            1,
                            taskElement.objUnid, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED
                        )
                        val found = controllerState.getCache()!!.getAutoLockScheduleByExternalUuid(externalUuid)
                        if (found != null) {
                            if (found.id != null) {
                                if (logger.isDebugEnabled) {
                                    logger.debug(
                                        controllerState.getLogPrefix()
                                                + "postExecuteSyncTaskElements: updating CorrelationCache with "
                                                + "AutoLockSchedule (Normal) for "
                                                + "Sched unid="
                                                + taskElement.objUnid + " -> " + found.id
                                    )
                                }
                                correlationCache.getAutoLockScheduleMap_Normal()
                                    .put(taskElement.objUnid, found.id)
                            }
                        }
                    }
                }
                // Same lookup for the inverted half.
                run {
                    // automatically join AutoLockSchedule Inverted with Sched
                    if (!correlationCache.getAutoLockScheduleMap_Inverted().containsKey(taskElement.objUnid)) {
                        val externalUuid: String = toSyntheticUuid(
                            2,
                            taskElement.objUnid, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED
                        )
                        val found = controllerState.getCache()!!.getAutoLockScheduleByExternalUuid(externalUuid)
                        if (found != null) {
                            if (found.id != null) {
                                if (logger.isDebugEnabled) {
                                    logger.debug(
                                        controllerState.getLogPrefix()
                                                + "postExecuteSyncTaskElements: updating CorrelationCache with "
                                                + "AutoLockSchedule (Inverted) for "
                                                + "Sched unid="
                                                + taskElement.objUnid + " -> " + found.id
                                    )
                                }
                                correlationCache.getAutoLockScheduleMap_Inverted()
                                    .put(taskElement.objUnid, found.id)
                            }
                        }
                    }
                }
                } else {
                    // A deleted Sched is removed from all four maps, even when the Sched map did
                    // not hold it.
                    if (taskElement.apiDelete != null) {
                        if (correlationCache.getSchedMap().containsKey(taskElement.objUnid)) {
                            if (logger.isDebugEnabled) {
                                logger.debug(
                                    controllerState.getLogPrefix() +
                                            "postExecuteSyncTaskElements: updating CorrelationCache to remove Sched unid=" + taskElement.objUnid
                                )
                            }
                            correlationCache.getSchedMap().remove(taskElement.objUnid)
                        } else {
                            logger.info(
                                controllerState.getLogPrefix() +
                                        "postExecuteSyncTaskElements: CorrelationCache already does not contain Sched unid=" + taskElement.objUnid
                            )
                        }


                        correlationCache.getActionScheduleMap().remove(taskElement.objUnid)
                        correlationCache.getAutoLockScheduleMap_Normal().remove(taskElement.objUnid)
                        correlationCache.getAutoLockScheduleMap_Inverted().remove(taskElement.objUnid)
                    }
                }
            }
        }

        // The second pass runs in a new session and commits once for all elements.
        var session: Session = dbFacade.openSessionNoCache()
        try {
            // set the externalId field (remoteTag) in the synced Doors and Sites
            for (taskElement in taskElements) {
                // Only DEV elements that were updated and still carry a domain object are
                // considered.
                if (taskElement.syncObjType == SyncObjType.DEV) {
                    var syncUpdateSpec: SyncUpdateSpec? = taskElement.syncUpdateSpec
                    var remoteTag: String? = syncUpdateSpec?.remoteTag
                    // A Door with no externalId is reloaded in this session and given the remote
                    // id the adapter reported, so later lookups by externalId find it.
                    if (taskElement.apiUpdate != null && taskElement.obj != null) {
                        if (taskElement.obj is Dev) {
                            var door: Door = ObjectModel.proxySafeCast(taskElement.obj, Door::class.java)
                            // A Door that already had an externalId is left as it is.
                            if (door.getExternalId() == null) {
                                if (remoteTag != null) {
                                    DbFacade.beginTransactionIfNotActive(session)
                                    var door2: Door? = session.get(Door::class.java, door.getUnid())
                                    if (door2 != null) {
                                        logger.info(
                                            controllerState.getLogPrefix()
                                                    + "postExecuteSyncTaskElements: updating " + DoorRef(
                                                door2
                                            ) + " to have externalId=" + remoteTag
                                        )
                                        door2.setExternalId(remoteTag)
                                        session.update(door2)
                                    } else {
                                        logger.info(
                                            controllerState.getLogPrefix()
                                                    + "postExecuteSyncTaskElements: unable to reload " + DoorRef(
                                                door
                                            )
                                                    + " in order to set externalId=" + remoteTag
                                        )
                                    }
                                } else {
                                    logger.warn(
                                        controllerState.getLogPrefix()
                                                + "postExecuteSyncTaskElements: remoteTag is null, unable to update " + DoorRef(
                                            door
                                        )
                                                + " externalId"
                                    )
                                }
                            } else {
                                if (logger.isTraceEnabled) {
                                    logger.trace(
                                        controllerState.getLogPrefix()
                                                + "postExecuteSyncTaskElements: " + DoorRef(door) + " already has externalId=" + remoteTag
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // Sites get the same treatment as Doors: a Site without an externalId receives
                    // the remote Location id.
                    if (taskElement.syncObjType == SyncObjType.SITE) {
                        var syncUpdateSpec: SyncUpdateSpec? = taskElement.syncUpdateSpec
                        var remoteTag: String? = syncUpdateSpec?.remoteTag
                        // Only elements that were updated and carry a domain object are
                        // considered.
                        if (taskElement.apiUpdate != null && taskElement.obj != null) {
                            if (taskElement.obj is Site) {
                                var site: Site = taskElement.obj
                                if (site.getExternalId() == null) {
                                    if (remoteTag != null) {
                                        DbFacade.beginTransactionIfNotActive(session)
                                        var site2: Site? = session.get(Site::class.java, site.getUnid())
                                        if (site2 != null) {
                                            logger.info(
                                                controllerState.getLogPrefix()
                                                        + "postExecuteSyncTaskElements: updating " + SiteRef(
                                                    site2
                                                ) + " to have externalId=" + remoteTag
                                            )
                                            site2.setExternalId(remoteTag)
                                            session.update(site2)
                                        } else {
                                            logger.info(
                                                controllerState.getLogPrefix()
                                                        + "postExecuteSyncTaskElements: unable to reload " + SiteRef(
                                                    site
                                                )
                                                        + " in order to set externalId=" + remoteTag
                                            )
                                        }
                                    } else {
                                        logger.warn(
                                            controllerState.getLogPrefix()
                                                    + "postExecuteSyncTaskElements: remoteTag is null, unable to update " + SiteRef(
                                                site
                                            )
                                                    + " externalId"
                                        )
                                    }
                                } else {
                                    if (logger.isTraceEnabled) {
                                        logger.trace(
                                            controllerState.getLogPrefix()
                                                    + "postExecuteSyncTaskElements: " + SiteRef(site) + " already has externalId=" + remoteTag
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // One commit covers every Door and Site linked above.
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    override fun periodicSync(controllerState: ControllerState) {
        if (logger.isTraceEnabled) {
            logger.trace(controllerState.getLogPrefix() + "periodicSync")
        }

        // The periodic work here is only the remote lock and site import, which also removes local
        // Doors whose lock has gone.
        this.importRemoteLocksAndSites(controllerState)
    }


    // Reconciles the cached locks with those reported by the API (triggering a sync when they
    // differ), then writes each lock's current state to its local Door.
    override fun pollDevState(controllerState: ControllerState) {
        val logPrefix = controllerState.logPrefix

        val api = controllerState.api!!
        val cache = controllerState.cache!!
        // The extension must exist, as doConnect creates it.
        val batteryStateTrackerByDoorUnid = controllerState.ext!!.batteryStateTrackerByDoorUnid

        if (logger.isTraceEnabled) logger.trace("${logPrefix}pollDevState")

        // Every lock is fetched from the API on each poll. An empty list returns before any
        // comparison, so no cached lock is removed and no state is written.
        val all = api.allLock
        if (all.isEmpty()) return

        if (logger.isTraceEnabled) {
            logger.trace("${logPrefix}pollDevState: all.size=${all.size}")
        }

        val idsFromCache = cache.allLockWithSettings.map {
            it.lock.id!!
        }.toSet()

        val idsFromApi = all.map {
            it.id!!
        }.toSet()

        // For example, cache {A, B} and API {B, C} give add C and remove A, after which a sync
        // task is queued.
        val idsToAdd = idsFromApi - idsFromCache
        val idsToRemove = idsFromCache - idsFromApi

        if (idsToAdd.isNotEmpty() || idsToRemove.isNotEmpty()) {
            // Full API contents are logged only when locks disappear.
            if (idsToRemove.isNotEmpty()) {
                logger.info("${logPrefix}pollDevState: idsFromApi=$idsFromApi")
                all.forEach {
                    logger.info("${logPrefix}pollDevState:  fromApi: $it")
                }
            }

            logger.info(
                "${logPrefix}pollDevState: idsFromCache=$idsFromCache, idsFromDb=$idsFromApi"
            )
            logger.info(
                "${logPrefix}pollDevState: idsToAdd=$idsToAdd, idsToRemove=$idsToRemove: updating cache and triggering sync"
            )

            idsToAdd.forEach {
                // A new lock is fetched with its settings and added to the cache; one that cannot
                // be fetched is warned about and left out.
                val next = api.getLockWithSettings(it)
                if (next != null) {
                    logger.info("${logPrefix}pollDevState: got LockWithSettings from api, for id=$it: $next")
                    cache.createLockWithSettings(next)
                    logger.info("${logPrefix}pollDevState: created LockWithSettings in cache, for id=$it")
                } else {
                    logger.warn("${logPrefix}pollDevState: unable to get LockWithSettings for id=$it")
                }

            }

            idsToRemove.forEach {
                // Removed from the cache only; the local Door is handled by the import that the
                // queued task leads to.
                cache.deleteLockWithSettings(it)
                logger.info("${logPrefix}pollDevState: deleted LockWithSettings from cache, for id=$it")
            }

            // The queued task runs later on the executor, so new Doors are not created during this
            // poll.
            executor.submit(
                controllerState.controllerUnid!!, logPrefix,
                PeriodicSyncTask(controllerState.controllerUnid!!)
            )
        }

        // One transaction covers all locks. Each lock's errors are caught, so the others still get
        // their state, and the commit happens once at the end.
        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)

            for (it in all) {
                try {
                    val lockId = it.id!!
                    // The Door must be a KoreLock-platform DOOR, sit under this controller and,
                    // when an account is set, belong to it; otherwise it is skipped with a log.
                    val dev = DbFacade.findDevByExternalId(session, lockId)
                    val door = if (dev?.devType == DevType.DOOR && isKoreLockPlatform(dev.devPlatform))
                        ObjectModel.proxySafeCast(dev, Door::class.java)
                    else
                        null
                    if (door == null) {
                        if (logger.isDebugEnabled) {
                            logger.debug("${logPrefix}pollDevState: no local Door found for id=${it.id}")
                        }
                        continue
                    }

                    // A Door with the same externalId under another controller is not touched by
                    // this poll.
                    if (!NullSafe.equals(door.physicalParent?.unid, controllerState.controllerUnid)) {
                        if (door.physicalParent == null) {
                            logger.warn(
                                "${logPrefix}pollDevState: local ${DoorRef(door)} found for id=${it.id}, with no physicalParent, not under ${controllerState.controllerRef}"
                            )
                        } else {
                            logger.warn(
                                "${logPrefix}pollDevState: local ${DoorRef(door)} found for id=${it.id}, under ${DevRef(door.physicalParent!!)}, not under ${controllerState.controllerRef}"
                            )
                        }
                        continue
                    }

                    if (controllerState.accountRef != null) {
                        if (!NullSafe.equals(door.account?.unid, controllerState.accountRef!!.unid)) {
                            if (door.account == null) {
                                logger.warn(
                                    "${logPrefix}pollDevState: local ${DoorRef(door)} found for id=${it.id}, with no account, not under account ${controllerState.accountRef}"
                                )
                            } else {
                                logger.warn(
                                    "${logPrefix}pollDevState: local ${DoorRef(door)} found for id=${it.id}, under ${AccountRef(door.account!!)}, not under ${controllerState.accountRef}"
                                )
                            }
                            continue
                        }
                    }

                    val firmwareVersion = it.firmwareVersion
                    val batteryVoltageInt = it.batteryVoltage
                    // The reading is divided by 100 and shown in volts, so 612 becomes 6.12 and
                    // the text 6.12 V.
                    val batteryVoltage = batteryVoltageInt?.let { batteryVoltageInt / 100.0 }
                    val batteryVoltageStr = batteryVoltage?.let { "$it V" }
                    // powerLevel becomes the cooked battery level, and a null level stays null.
                    val batteryLevel = it.powerLevel?.toDouble()
                    val serialNumber = it.serialNumber
                    // A null alive flag counts as offline.
                    val commState = if (it.alive ?: false)
                        CommState.ONLINE
                    else
                        CommState.OFFLINE
                    val macAddress = it.macAddress
                    // Lock state locked or unlocked maps to the door-unlocked aspect as inactive
                    // or active; any other text gives null.
                    val doorUnlocked = when (it.state) {
                        "locked" -> ActivityState.INACTIVE
                        "unlocked" -> ActivityState.ACTIVE
                        else -> null
                    }
                    val signalQualityRaw = it.wifiLevel?.toDouble()
                    // Wi-Fi levels 0 to 4 become 0, 25, 50, 75 and 100 percent, so 3 gives 75.0
                    // and the text 75.0 %. Any other value gives null, while the raw value is
                    // still recorded.
                    val signalQuality = when (signalQualityRaw) {
                        null -> null
                        0.0 -> 0.0
                        1.0 -> 25.0
                        2.0 -> 50.0
                        3.0 -> 75.0
                        4.0 -> 100.0
                        else -> null
                    }
                    val modelCode = it.modelCode
                    // connectedAt is formatted with the object model's ISO date format for
                    // LAST_COMM.
                    val lastComm = it.connectedAt?.let { DateTime(it).toString(ObjectModel.ISO_DATE_FORMAT) }

                    // The event-derived battery state from the tracker wins. Only when it has none
                    // and the reading is 500 or more, 5.00 V, is BATTERY_OK assumed; below 500 the
                    // state stays null.
                    var batteryState = batteryStateTrackerByDoorUnid[door.unid]?.batteryState
                    if (batteryState == null && batteryVoltageInt != null && batteryVoltageInt >= 500) {
                        batteryState = BatteryState.BATTERY_OK
                        if (logger.isTraceEnabled) {
                            logger.trace(
                                "${logPrefix}pollDevState: no evt-derived batteryState, batteryVoltage=$batteryVoltageStr, " +
                                        "setting batteryState=BATTERY_OK for ${DoorRef(door)}"
                            )
                        }
                    }

                    // All aspects are written in one call. Encryption is recorded as ENCRYPTED
                    // only while the lock is online and as null otherwise.
                    dbFacade.changeDevAspectState(
                        controllerState.logPrefix, session, door,
                        CommStateDelta(commState),
                        CommEncryptionStateDelta(
                            if (commState == CommState.ONLINE)
                                CommEncryptionState.ENCRYPTED
                            else
                                null
                        ),
                        DataDelta(DevAspect.SOFTWARE_VERSION, firmwareVersion),
                        CookedValueDelta(DevAspect.BATTERY_LEVEL, batteryLevel),
                        BatteryStateDelta(batteryState),
                        DataDelta(DevAspect.SERIAL_NUMBER, serialNumber),
                        DataDelta(DevAspect.MAC_ADDRESS, macAddress),
                        ActivityStateDelta(DevAspect.DOOR_UNLOCKED, doorUnlocked),
                        RawValueDelta(DevAspect.SIGNAL_QUALITY, signalQualityRaw),
                        CookedValueDelta(DevAspect.SIGNAL_QUALITY, signalQuality),
                        DataDelta(DevAspect.SIGNAL_QUALITY, signalQuality?.let { "$it %" }),
                        DataDelta(DevAspect.LAST_COMM, lastComm),
                        DataDelta(DevAspect.EXTERNAL_0, batteryVoltageStr),
                        DataDelta(DevAspect.EXTERNAL_1, modelCode)
                    )

                } catch (e: Exception) {
                    // Common exceptions are logged at info without a stack trace; others at warn
                    // with one.
                    if (isCommonException(e)) {
                        logger.info("${logPrefix}pollDevState: $e")
                    } else {
                        logger.warn("${logPrefix}pollDevState: $e", e)
                    }
                }
            }

            // Commits every lock's state changes together.
            DbFacade.flushAndCommit(session)
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

  override fun pollEvts(controllerState: ControllerState): Unit {
    val logPrefix: String? = controllerState.logPrefix
    val api = controllerState.api!!
    val cache = controllerState.cache!!
    val domain2api = controllerState.domain2api!!
    val ext: KoreLockControllerStateExtension? = controllerState.ext
    val savedEventsCache: WeakHashMap<Event, Evt> = ext!!.savedEventsCache
    var pollEvtsIterator: KoreLockPollEvtsIterator? = controllerState.pollEvtsIterator
    // Iterator state lives on the controller state between calls: the lock ids to visit, the
    // current lock and its page. A missing or spent iterator is rebuilt from the cached locks,
    // with no current lock yet.
    if (pollEvtsIterator == null || !pollEvtsIterator.hasMore()) {
      controllerState.pollEvtsIterator = KoreLockPollEvtsIterator()
      pollEvtsIterator = controllerState.pollEvtsIterator!!
      pollEvtsIterator.lockIds.addAll(cache.getAllLockWithSettings().map {
        it.lock.id!!
      })
      pollEvtsIterator.lockIdsIterator = pollEvtsIterator.lockIds.iterator()
      pollEvtsIterator.page = 1
    }
    pollEvtsIterator = controllerState.pollEvtsIterator!!
    val lockIdsIterator = pollEvtsIterator.lockIdsIterator!!
    // A page of Int.MAX_VALUE marks the current lock as finished
    var advanceToNextLock = false
    // A page of Int.MAX_VALUE, or no current lock, moves on to the next lock at page 1; otherwise
    // the same lock's next page is read. If lock A's page 1 had more items, the next call reads A
    // page 2, and once A is finished the call after reads B page 1.
    if (pollEvtsIterator.lockId == null || pollEvtsIterator.page == Int.MAX_VALUE) {
      advanceToNextLock = true
    } else {
      pollEvtsIterator.page++
    }
    if (advanceToNextLock) {
      // No locks left: nothing is read during this call.
      if (!lockIdsIterator.hasNext()) {
        return
      }
      pollEvtsIterator.lockId = lockIdsIterator.next()
      pollEvtsIterator.page = 1
    }
    var lockId: String = pollEvtsIterator.lockId!!
    var page: Int = pollEvtsIterator.page
    if (logger.isTraceEnabled) {
      logger.trace(logPrefix + "pollEvts" + " lockId=" + lockId + " page=" + page)
    }
    val savedEvents: MutableMap<Event, Evt> = mutableMapOf<Event, Evt>()
    val previouslySavedEvents: MutableMap<Event, Evt> = mutableMapOf<Event, Evt>()
    val batteryStateTrackersUpdated: MutableSet<BatteryStateTracker> = mutableSetOf<BatteryStateTracker>()
    // Stays 0 if loading the Door fails; it is set before any tracker lookup.
    var doorUnid: Int = 0
    val session: Session = dbFacade.openSessionNoCache()
    try {
      DbFacade.beginTransactionIfNotActive(session)
      // A lock whose Door cannot be loaded is marked finished, and this call ends.
      val door: Door = try {
        domain2api.loadDoorByLockId(lockId, dbFacade, session, controllerState.controllerUnid!!, controllerState.accountRef)
      } catch (e: UnconvertableDomainObjectException) {
        if (logger.isDebugEnabled) {
          logger.debug(logPrefix + "pollEvts: UnconvertableDomainObjectException loading Door matching lockId=" + lockId + ": " + e)
        }
        pollEvtsIterator.page = Int.MAX_VALUE
        return
      }
      doorUnid = door.unid
      if (logger.isTraceEnabled) {
        logger.trace(logPrefix + "pollEvts: " + DoorRef(door))
      }
      // Each call reads one page at the API's largest page size.
      val perPage: Int = api.MAX_PER_PAGE
      var duplicateFound: Boolean = false
      val evtBuildersToSave: MutableList<EvtBuilder> = mutableListOf<EvtBuilder>()
      val evtBuildersToEvent: MutableMap<EvtBuilder, Event> = mutableMapOf<EvtBuilder, Event>()
      if (logger.isTraceEnabled) {
        logger.trace(logPrefix + "pollEvts: " + DoorRef(door) + ": page=" + page + " perPage=" + perPage)
      }
      val events: ListResult = api.getPageEvent(lockId, page, perPage)
      // Events already saved by an earlier poll are found in the weak cache keyed by Event. The
      // block is synchronized because the map is shared through the extension.
      synchronized(savedEventsCache) {
        for (e in events.items) {
          val savedEvt = savedEventsCache.get(e)
          if (savedEvt != null) {
            previouslySavedEvents.put(e, savedEvt)
          }
        }
      }
      // Only events not found in that cache are converted; the rest are skipped without a database
      // check.
      val newEvents: List<Event> = events.items.filter {
        !previouslySavedEvents.containsKey(it)
      }
      if (logger.isTraceEnabled) {
        logger.trace(logPrefix + "pollEvts: " + DoorRef(door) + ": " + "events: " + events.items.size + " items, " + "newEvents: " + newEvents.size + ", " + "moreItems=" + events.metadata.hasMoreItems)
      }
      outer@ for (event in newEvents) {
        if (logger.isTraceEnabled) {
          logger.trace(logPrefix + "pollEvts: " + DoorRef(door) + ":  " + event)
        }
        // Each event is converted twice, first with primaryEvt false and then true. Either
        // conversion may be skipped, fail to convert, or give null.
        inner@ for (primaryEvt in arrayOf(false, true)) {
          var evtBuilder: EvtBuilder? = null
          try {
            evtBuilder = domain2api.toEvtBuilder(event, primaryEvt, dbFacade, session, door, controllerState.controllerUnid!!, controllerState.accountRef)
          } catch (e: SkipDomainObjectException) {
            logger.info(logPrefix + "pollEvts: offending Event: " + event)
            logger.info(logPrefix + "pollEvts: toEvtBuilder: " + e)
            continue@inner
          } catch (e: UnconvertableDomainObjectException) {
            logger.warn(logPrefix + "pollEvts: offending Event: " + event)
            logger.warn(logPrefix + "pollEvts: toEvtBuilder: " + e)
            continue@inner
          }
          if (evtBuilder == null) {
            continue@inner
          }
          // An event without an account takes the controller's account before the duplicate check.
          if (evtBuilder.getEvt().getEvtAccountRef() == null && controllerState.accountRef != null) {
            evtBuilder.evtAccountRef(controllerState.accountRef)
          }
          // The duplicate check looks in the database for an existing equal Evt.
          val duplicateOfEvt: Evt? = DbFacade.findDuplicateEvt(session, evtBuilder.evt)
          var isDuplicate: Boolean = false
          if (duplicateOfEvt != null) {
            if (logger.isTraceEnabled) {
              logger.trace(controllerState.logPrefix + "GetNewLogsTask: duplicate Evt (skipping):  " + Logging.evtToString(evtBuilder.evt))
              logger.trace(controllerState.logPrefix + "GetNewLogsTask: duplicate of existing Evt: " + Logging.evtToString(duplicateOfEvt))
            }
            isDuplicate = true
          } else {
            if (logger.isTraceEnabled) {
              logger.trace(controllerState.logPrefix + "GetNewLogsTask: no duplicate found for Evt: " + Logging.evtToString(evtBuilder.evt))
            }
            isDuplicate = false
          }
          if (!isDuplicate) {
            if (logger.isDebugEnabled) {
              logger.debug(logPrefix + "pollEvts: will save Evt: " + Logging.evtToString(evtBuilder.evt))
            }
            evtBuildersToSave.add(evtBuilder)
            evtBuildersToEvent.put(evtBuilder, event)
          } else {
            // A duplicate stops reading this lock. Both loops are left, page becomes Int.MAX_VALUE
            // so the next call moves on, and events after it on the page are not converted.
            duplicateFound = true
            page = Int.MAX_VALUE
            pollEvtsIterator.page = page
            if (logger.isTraceEnabled) {
              logger.trace(logPrefix + "pollEvts: duplicateFound=true, advancing to next lock")
            }
            break@outer
          }
        }
        if (duplicateFound && (page == Int.MAX_VALUE)) {
          break@outer
        }
      }
      // A page without more items also finishes the lock.
      if (events.metadata.hasMoreItems) {
        if (logger.isTraceEnabled) {
          logger.trace(logPrefix + "pollEvts: " + DoorRef(door) + ": more items")
        }
      } else {
        if (logger.isTraceEnabled) {
          logger.trace(logPrefix + "pollEvts: " + DoorRef(door) + ": no more items")
        }
        page = Int.MAX_VALUE
        pollEvtsIterator.page = page
      }
      // Saved in reverse page order; only saves that return an Evt are recorded against their
      // Event.
      for (i in evtBuildersToSave.indices.reversed()) {
        val evtBuilder = evtBuildersToSave.get(i)
        if (logger.isTraceEnabled) {
          logger.trace(logPrefix + "pollEvts: saving Evt: " + Logging.evtToString(evtBuilder.evt))
        }
        val evt: Evt? = dbFacade.saveEvt(logPrefix, session, evtBuilder)
        if (evt != null) {
          val event = evtBuildersToEvent.get(evtBuilder)!!
          savedEvents.put(event, evt)
        }
      }
      // The door's battery tracker is fed the saved events, and only a tracker that reports a
      // change writes its state.
      val batteryStateTrackerOpt: BatteryStateTracker? = ext.batteryStateTrackerByDoorUnid.get(doorUnid)
      if (batteryStateTrackerOpt != null) {
        val batteryStateTracker = batteryStateTrackerOpt
        for (evt in savedEvents.values) {
          if (batteryStateTracker.update(evt)) {
            batteryStateTrackersUpdated.add(batteryStateTracker)
          }
        }
      }
      for (batteryStateTracker in batteryStateTrackersUpdated) {
        if (logger.isTraceEnabled) {
          logger.trace(logPrefix + "pollEvts: updating batteryStateTracker: " + batteryStateTracker)
        }
        batteryStateTracker.report(dbFacade, session)
      }
      // The commit comes first and the weak cache is filled afterwards, so a commit that throws
      // leaves its events out of the cache.
      if (DbFacade.transactionActive(session)) {
        DbFacade.flushAndCommit(session)
        synchronized(savedEventsCache) {
          for (it in savedEvents.entries) {
            savedEventsCache.put(it.key, it.value)
          }
        }
      }
    } catch (e: Exception) {
      // Any failure drops the iterator, so the next call starts again from the first cached lock.
      logger.warn(logPrefix + "pollEvts: " + e, e)
      controllerState.pollEvtsIterator = null
      return
    } finally {
      DbFacade.closeSession(logger, session)
    }
  }

  override protected fun doorMomentaryUnlock_singleDev(sessionHolder: SessionHolder, door: Door, doorMomentaryUnlockDevActionParams: DoorMomentaryUnlockDevActionParams?): Unit {
    // The checks run in the caller. The unlock itself is queued on the executor under the door's
    // parent controller and runs later in DoorMomentaryUnlockTask.
    require(doorServicedByThisDriver(door)) { "Door not serviced by this driver: ${DoorRef(door)}" }
    if (NullSafe.isNullOrBlank(door.externalId)) {
      throw Exception("No externalId: " + DoorRef(door))
    }
    // The task carries only the controller unid and a DoorRef, and it reloads the controller state
    // when it runs.
    executor.submit(door.physicalParent.unid, DriverBase.logPrefix(door.physicalParent), DoorMomentaryUnlockTask(door.physicalParent.unid!!, DoorRef(door)))
  }

  override protected fun doorModeChange(sessionHolder: SessionHolder, dev: Dev, params: DoorModeDevActionParams): Unit {
    // Accepts a door or a container of doors. getDevOrMembers expands it to Doors, and disabled
    // doors or doors this driver does not serve are skipped without a log.
    require(((dev.devType == DevType.DOOR) ||
            (dev.devType == DevType.DEV_GROUP) ||
            (dev.devType == DevType.IO_CONTROLLER) ||
            (dev.devType == DevType.NODE_DEV))) { "${dev.devType}" }
    val doors: Set<Door> = DbFacade.getDevOrMembers(dev, DevType.DOOR) as Set<Door>
    for (door in doors) {
      if (!door.isEnabled) { continue }
      if (!doorServicedByThisDriver(door)) { continue }
      doorModeChange_singleDev(sessionHolder, door, params)
    }
  }

  fun doorModeChange_singleDev(sessionHolder: SessionHolder, door: Door, params: DoorModeDevActionParams): Unit {
    // Same checks and queuing as the momentary unlock, with the requested door mode passed on to
    // DoorModeChangeTask.
    require(doorServicedByThisDriver(door)) { "Door not serviced by this driver: ${DoorRef(door)}" }
    if (NullSafe.isNullOrBlank(door.externalId)) {
      throw Exception("No externalId: " + DoorRef(door))
    }
    executor.submit(door.physicalParent.unid, DriverBase.logPrefix(door.physicalParent), DoorModeChangeTask(door.physicalParent.unid!!, DoorRef(door), params))
  }




    /** A plain HTTP client, used by the health check. */
    private val client: HttpClient = HttpClient(CIO) {
        // The endpoint block sets nothing, so the CIO defaults apply. Besides the health check,
        // doConnect uses this client for every base URL that is not https on localhost.
        engine {
            endpoint {
            }
        }
    }


    private fun registerWebHook(controllerState: ControllerState) {
        if (logger.isDebugEnabled) {
            logger.debug("${controllerState.logPrefix}registerWebHook")
        }

        // Read on every connect sync, so config changes apply at the next connect.
        val callbackPublisherConfig = daemonGlobals.daemonConfig.koreLockCallbackPublisherConfig
        val callbackUrl = callbackPublisherConfig.callbackUrl

        var isRegisterWebHook = true

        // Make sure callbackPublisherConfig are copacetic before building the callback url
        if (!callbackPublisherConfig.isRun) {
            logger.info("${controllerState.logPrefix}registerWebHook: callbackPublisherConfig.isRun=false, not registering web hook")
            isRegisterWebHook = false
        } else {
            if (callbackUrl == null || callbackUrl.isBlank()) {
                logger.warn("${controllerState.logPrefix}registerWebHook: callbackUrl is blank, not registering web hook")
                isRegisterWebHook = false
            } else {
                if (!(callbackUrl.startsWith("http://") || callbackUrl.startsWith("https://"))) {
                    logger.warn("${controllerState.logPrefix}registerWebHook: callbackUrl does not start with http:// or https://, not registering web hook")
                    isRegisterWebHook = false
                }
            }
        }

        // The callback path ends with the controller UUID, or with the unid as text when there is
        // none, so each controller gets its own hook URL.
        val controllerUuid = controllerState.controllerUuid ?: controllerState.controllerUnid.toString()
        @Suppress("SpellCheckingInspection")
        val callbackUrlQualified = "$callbackUrl/korelock/callback/$controllerUuid"

        var targetWebHook: WebHook? = null
        if (isRegisterWebHook) {
            // The target hook is enabled and subscribes to the wildcard event set.
            val wildcardEvents = EventType.WEB_HOOKABALE_WILDCARD
            targetWebHook = WebHook(null, callbackUrlQualified, true, wildcardEvents)
        }

        val api = controllerState.api!!
        val idsToDelete = mutableSetOf<String>()
        var targetWebHookExists = false

        // Existing hooks are read from the API, not from the cache.
        val existingWebHooks = api.getAllWebHook()
        if (logger.isDebugEnabled) {
            logger.debug("${controllerState.logPrefix}registerWebHook: existingWebHooks=${existingWebHooks.size}")
        }

        for (existingWebHook in existingWebHooks) {
            if (targetWebHook == null) {
                logger.info("${controllerState.logPrefix}registerWebHook:  targetWebHook=null, will delete existingWebHook: $existingWebHook")
                idsToDelete.add(existingWebHook.id!!)
                continue
            }

            // A hook is kept only when its URL, enabled flag and event set, compared as sets so
            // order is ignored, all match the target; every other hook is deleted.
            if ((existingWebHook.url == targetWebHook.url)
                && (existingWebHook.enabled == targetWebHook.enabled)
                && (existingWebHook.subscribedEvents.toSet() == targetWebHook.subscribedEvents.toSet())
            ) {
                if (logger.isDebugEnabled) {
                    logger.debug("${controllerState.logPrefix}registerWebHook:  existingWebHook matches targetWebHook: $existingWebHook")
                }
                targetWebHookExists = true
            } else {
                logger.info("${controllerState.logPrefix}registerWebHook:  existingWebHook does not match targetWebHook, will delete existingWebHook: $existingWebHook")
                logger.info("${controllerState.logPrefix}registerWebHook:  existingWebHook: $existingWebHook")
                logger.info("${controllerState.logPrefix}registerWebHook:  targetWebHook: $targetWebHook")
                idsToDelete.add(existingWebHook.id!!)
            }
        }

        // Deletes run before the create. A delete failure propagates, and doConnectSync logs it.
        for (idToDelete in idsToDelete) {
            logger.info("${controllerState.logPrefix}registerWebHook: deleting existingWebHook: $idToDelete")
            api.deleteWebHook(idToDelete)
        }

        // The hook is created only when no matching hook was found. Creation errors are logged and
        // then rethrown.
        if (targetWebHook != null && !targetWebHookExists) {
            logger.info("${controllerState.logPrefix}registerWebHook: creating targetWebHook: $targetWebHook")
            try {
                api.createWebHook(targetWebHook)
            } catch (e: Exception) {
                if (isCommonException(e)) {
                    logger.warn("${controllerState.logPrefix}registerWebHook: unable to create web hook $targetWebHook: $e")
                } else {
                    logger.error("${controllerState.logPrefix}registerWebHook: unable to create web hook $targetWebHook: $e", e)
                }
                throw e
            }
            // The hooks are read back and logged after a create.
            val updatedWebHooks = api.getAllWebHook()
            logger.info("${controllerState.logPrefix}registerWebHook: updatedWebHooks=${updatedWebHooks.size}")
            for (updatedWebHook in updatedWebHooks) {
                logger.info("${controllerState.logPrefix}registerWebHook:  updatedWebHook: $updatedWebHook")
            }
        }
    }

    override fun healthCheck() {
        // The health check probes the configured apiUrl, or the built-in default, whatever
        // controller addresses are in use.
        val url = daemonGlobals.daemonConfig.koreLockDriverConfig.apiUrl ?: "https://api.korelock.com"
        // 404 is passed as the accept argument to Z9HealthCheck for the API base URL.
        val accept = HttpURLConnection.HTTP_NOT_FOUND
        if (logger.isTraceEnabled) {
            logger.trace("healthCheck")
        }

        // The base-class check and the API check run side by side on the common pool.
        val superFuture: CompletableFuture<Void> = CompletableFuture.runAsync {
            super.healthCheck()
        }

        val httpFuture: CompletableFuture<Void> = CompletableFuture.runAsync {
            try {
                Z9HealthCheck.healthCheck(client, url, accept)
                if (logger.isTraceEnabled) {
                    logger.trace("Z9HealthCheck passed for $url")
                }
                // Any success resets the count of failures in a row to 0.
                consecutiveApiHealthCheckFailures.set(0)
            } catch (e: Exception) {
                // The first two failures in a row only warn, and the third throws
                // IllegalStateException. With counts 1 and 2 a warning is logged; at 3 the
                // exception is raised.
                val failures = consecutiveApiHealthCheckFailures.incrementAndGet()
                if (failures >= 3) {
                    throw IllegalStateException("Z9HealthCheck failed for $url $failures times in a row", e)
                }
                logger.warn("Z9HealthCheck failed for $url $failures times in a row", e)
            }
        }

        // join() waits for both tasks; a failure in either surfaces as a CompletionException,
        // whose cause is rethrown here.
        try {
            // join waits for both tasks, so an API failure surfaces only after the base check has
            // finished too.
            CompletableFuture.allOf(superFuture, httpFuture).join()
        } catch (e: CompletionException) {
            throw e.cause ?: e
        }
    }

    /**
     * HTTP client that trusts all SSL certificates.
     */
    private fun clientTrustAllCerts(): HttpClient = HttpClient(CIO) {
        // The endpoint block sets nothing, as in client.
        engine {
            endpoint {
            }
            // HTTPS here uses the manager from SSLUtil.createTrustAllCertsTrustManager, which
            // accepts any certificate chain; doConnect chooses this client only for https on
            // localhost.
            https {
                trustManager = SSLUtil.createTrustAllCertsTrustManager()
            }
        }
    }

    // Queued after a schedule is created or an auto-lock pair updated. At run time it looks the
    // controller up again and forces a resync of the credentials and doors that use the Sched.
    internal inner class CascadeSchedSyncRunnable(
        private val controllerUnid: Int,
        val schedUnid: Int,
    ) : Runnable {

        override fun run() {
            // The controller may have gone since the task was queued; the task then only warns.
            val controllerState = findControllerStateByUnid(controllerUnid)
            if (controllerState == null) {
                logger.warn("CascadeSchedSyncRunnable: controllerUnid=$controllerUnid not found")
                return
            }

            if (logger.isDebugEnabled) {
                logger.debug("${controllerState.logPrefix}CascadeSchedSyncRunnable: schedUnid=$schedUnid")
            }

            val credUnids: Set<Int>
            val doorUnids: Set<Int>
            val schedRef: SchedRef

            // The session is closed before the rewinds, which need only the two unid sets.
            val session = dbFacade.openSessionNoCache()
            try {
                val sched = session.get(Sched::class.java, schedUnid)
                // A Sched deleted since queuing ends the task; the return still runs finally.
                if (sched == null) {
                    logger.warn("${controllerState.logPrefix}CascadeSchedSyncRunnable: schedUnid=$schedUnid not found")
                    return
                }
                schedRef = SchedRef(sched)
                credUnids = credUnidsReferencedBySched(sched)
                if (logger.isDebugEnabled) {
                    logger.debug("${controllerState.logPrefix}CascadeSchedSyncRunnable: $schedRef -> credUnids.size: ${credUnids.size}")
                }
                doorUnids = doorUnidsReferencedBySched(sched)
                if (logger.isDebugEnabled) {
                    logger.debug("${controllerState.logPrefix}CascadeSchedSyncRunnable: $schedRef -> doorUnids.size: ${doorUnids.size}")
                }
            } finally {
                DbFacade.closeSession(logger, session)
            }

            // Credentials are rewound before doors, and an empty set skips its rewind.
            if (credUnids.isNotEmpty()) {
                logger.info("${controllerState.logPrefix}CascadeSchedSyncRunnable: $schedRef invoking rewindObjVersionToForceSync with credUnids.size=${credUnids.size}")
                rewindObjVersionToForceSync(controllerState, SyncObjType.CRED, credUnids)
            }
            if (doorUnids.isNotEmpty()) {
                rewindObjVersionToForceSync(controllerState, SyncObjType.DEV, doorUnids)
            }
        }
    }

    // Runs on the executor. It obtains the controller state through getOnlineControllerStateByUnid
    // when it runs, not when it is queued.
    internal inner class DoorModeChangeTask(
        private val controllerUnid: Int,
        private val doorRef: DoorRef,
        private val params: DoorModeDevActionParams,
    ) : Runnable {

        override fun run() {
            try {
                val controllerState: ControllerState = getOnlineControllerStateByUnid(controllerUnid)
                val api = controllerState.api!!
                // The Door's externalId is the lock id; doorModeChange_singleDev checked it was
                // not blank before queuing.
                val lockId: String = doorRef.externalId!!
                val staticState = params.doorMode.staticState
                // UNLOCKED unlocks and ACCESS_CONTROLLED locks. Any other static state throws, and
                // the catch below logs it.
                when (staticState) {
                    DoorModeStaticState.UNLOCKED -> {
                        logger.info("${controllerState.logPrefix}DoorModeChangeTask: controllerUnid=$controllerUnid doorRef=$doorRef: unlocking")
                        api.unlock(lockId)
                    }

                    DoorModeStaticState.ACCESS_CONTROLLED -> {
                        logger.info("${controllerState.logPrefix}DoorModeChangeTask: controllerUnid=$controllerUnid doorRef=$doorRef: locking")
                        api.lock(lockId)
                    }

                    else -> {
                        throw Exception("Unsupported staticState: $staticState")
                    }
                }
            } catch (e: Exception) {
                // Failures are logged, not propagated
                logger.warn("DoorModeChangeTask: controllerUnid=$controllerUnid doorRef=$doorRef: $e", e)
            }
        }
    }

    // Runs on the executor and sends a single unlock; no relock is requested here.
    internal inner class DoorMomentaryUnlockTask(
        private val controllerUnid: Int,
        private val doorRef: DoorRef,
    ) : Runnable {

        override fun run() {
            try {
                val controllerState: ControllerState = getOnlineControllerStateByUnid(controllerUnid)
                val api = controllerState.api!!
                val lockId = doorRef.externalId!!
                logger.info("${controllerState.logPrefix}DoorMomentaryUnlockTask: controllerUnid=$controllerUnid doorRef=$doorRef: unlocking")
                api.unlock(lockId)
            } catch (e: Exception) {
                // Failures are logged, not propagated
                logger.warn("DoorMomentaryUnlockTask: controllerUnid=$controllerUnid doorRef=$doorRef: $e", e)
            }
        }
    }

    // Filled in by SyncAdapter.executeSyncTaskElement. The SCHED branch reads created and updated
    // to decide on a cascade resync, and all false means nothing changed remotely or a 400 was
    // absorbed.
    data class ExecuteSyncTaskElementResult(
        var created: Boolean = false,
        var updated: Boolean = false,
        var deleted: Boolean = false,
    )

    // Maps one kind of KoreLock object onto the cache and API calls and runs a sync task element against them.
    abstract inner class SyncAdapter<T : Any>(val apiClass: Class<T>) {
        /**
         * May throw UnsupportedOperationException, as pairs do; callers catch it and use a null
         * id.
         */
        abstract fun getId(o: T): String
        /**
         * Null when the object has no UUID, and always null for locks.
         */
        abstract fun getExternalUuid(o: T): String?

        /**
         * derives an external uuid for an object from its synced unid
         */
        abstract fun toSyntheticUuid(sourceUnid: Int): String?

        abstract fun createCopyWithId(id: String?, o: T): T

        /**
         * The cache and API methods come in a by-id form and a by-external-UUID form.
         * executeSyncTaskElement uses the UUID form when objUnid yields a UUID, and the id form
         * otherwise.
         */
        abstract fun cacheGet(cache: KoreLockApiCache, id: String): T?
        abstract fun cacheGetByExternalUuid(cache: KoreLockApiCache, externalUuid: String): T?
        abstract fun cacheGetAll(cache: KoreLockApiCache): List<T>

        /**
         * API reads are used only to compare with the cache and to check an object after creating
         * it.
         */
        abstract fun apiGet(api: KoreLockApi, id: String): T?
        abstract fun apiGetByExternalUuid(api: KoreLockApi, externalUuid: String): T?

        abstract fun apiUpdate(api: KoreLockApi, id: String, o: T): T
        /**
         * Used whenever a UUID is known, even when the remote id is also known.
         */
        abstract fun apiUpdateByExternalUuid(api: KoreLockApi, externalUuid: String, o: T): T

        abstract fun cacheUpdate(cache: KoreLockApiCache, o: T)

        /**
         * Returns the object as the API created it, carrying the remote id.
         */
        abstract fun apiCreate(api: KoreLockApi, o: T): T
        abstract fun cacheCreate(cache: KoreLockApiCache, o: T)

        /**
         * Adapters lacking a form throw UnsupportedOperationException, which
         * executeSyncTaskElement logs.
         */
        abstract fun apiDelete(api: KoreLockApi, id: String)
        abstract fun apiDeleteByExternalUuid(api: KoreLockApi, externalUuid: String)

        abstract fun cacheDelete(cache: KoreLockApiCache, id: String)
        abstract fun cacheDeleteByExternalUuid(cache: KoreLockApiCache, externalUuid: String)

        /**
         * By default this is plain equality. It is called with the update copy carrying the cached
         * id and with the cached object.
         */
        open fun noRelevantChange(a: T, b: T): Boolean {
            return a == b
        }

        fun executeSyncTaskElement(
            controllerState: ControllerState,
            taskElement: ApiSyncTaskElement
        ): ExecuteSyncTaskElementResult {
            // Runs one element against this adapter's kind: create, update or delete in the API,
            // followed by the matching cache change.
            val syncObjType = taskElement.syncObjType
            val api = controllerState.api!!
            val cache = controllerState.cache!!
            val remoteTag = taskElement.syncStateElement.remoteTag
            // The UUID comes from the local unid, so it is known before the remote object exists.
            // Adapters whose toSyntheticUuid returns null fall back to remoteTag.
            val externalUuid = taskElement.syncStateElement.objUnid?.let { toSyntheticUuid(it) }

            if (logger.isDebugEnabled) {
                logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                        "($syncObjType): ${apiClass.simpleName} remoteTag=$remoteTag externalUuid=$externalUuid")
            }
            // Stays all false when nothing was sent or a 400 was absorbed.
            val result = ExecuteSyncTaskElementResult()
            if (taskElement.apiUpdate != null) {
                var create = false
                val apiUpdate = taskElement.apiUpdate as T
                // prefer externalUuid, otherwise use remoteTag from the stateelement
                if (externalUuid != null) {
                    // When the cache holds the UUID, the objects are compared and updated if
                    // needed; otherwise the object is created. The API copy is read only to warn
                    // when cache and API differ, and the decision uses the cache.
                    var existingFromCache = cacheGetByExternalUuid(cache, externalUuid)
                    if (existingFromCache != null) {
                        if (logger.isDebugEnabled) {
                            logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                    "($syncObjType): existingFromCache: $existingFromCache")
                        }
                        // A pair has no id, so id is null for it.
                        val id = try {
                            getId(existingFromCache)
                        } catch (e: UnsupportedOperationException) {
                            null
                        }
                        // The update copy takes the cached id, so the comparison ignores only the
                        // missing id. A desired (null, U, name N) against a cached (9, U, N)
                        // becomes (9, U, N) and equals the cache.
                        var apiUpdateWithId = createCopyWithId(id, apiUpdate)
                        val existingFromApi = apiGetByExternalUuid(api, externalUuid)
                        if (logger.isDebugEnabled) {
                            logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                    "($syncObjType): existingFromApi:   $existingFromApi")
                        }
                        // A mismatch is only warned about; the cached copy still decides.
                        if (existingFromCache != existingFromApi) {
                            logger.warn(
                                "${controllerState.logPrefix}executeSyncTaskElement " +
                                        "($syncObjType): existingFromCache != existingFromApi for externalUuid=$externalUuid"
                            )
                            logger.warn(
                                "${controllerState.logPrefix}executeSyncTaskElement " +
                                        "($syncObjType):  existingFromApi:   $existingFromApi"
                            )
                            logger.warn(
                                "${controllerState.logPrefix}executeSyncTaskElement " +
                                        "($syncObjType):  existingFromCache: $existingFromCache"
                            )
                        }
                        // No change means no API call, and the result stays all false.
                        if (noRelevantChange(apiUpdateWithId, existingFromCache)) {
                            if (logger.isDebugEnabled) {
                                logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                        "($syncObjType): no relevant change to ${apiClass.simpleName}, not updating: $existingFromCache")
                            }
                            if (logger.isDebugEnabled) {
                                logger.debug(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType):  apiUpdateWithId:   $apiUpdateWithId"
                                )
                                logger.debug(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType):  existingFromCache: $existingFromCache"
                                )
                            }
                        } else {
                            if (logger.isDebugEnabled) {
                                logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                        "($syncObjType): relevant change to ${apiClass.simpleName}, updating")
                            }
                            if (logger.isDebugEnabled) {
                                logger.debug(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType):  apiUpdateWithId:   $apiUpdateWithId"
                                )
                                logger.debug(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType):  existingFromCache: $existingFromCache"
                                )
                            }
                            try {
                                // The update is sent as built, addressed by UUID, and the API's
                                // reply replaces the cached copy.
                                val updated = apiUpdateByExternalUuid(api, externalUuid, apiUpdate)
                                if (logger.isDebugEnabled) {
                                    logger.debug(
                                        "${controllerState.logPrefix}executeSyncTaskElement " +
                                                "($syncObjType): updated: $updated"
                                    )
                                }
                                cacheUpdate(cache, updated)
                                result.updated = true
                            } catch (e: HttpStatusCodeException) {
                                // A 400 is logged and absorbed, leaving updated false and the
                                // cache unchanged; other status codes propagate.
                                when (e.statusCode) {
                                    HttpURLConnection.HTTP_BAD_REQUEST -> {
                                        logger.warn(
                                            "${controllerState.logPrefix}executeSyncTaskElement " +
                                                    "($syncObjType): received ${e.statusCode}, logging and carrying on.  " +
                                                    "Was attempting to update ${apiClass.simpleName} $apiUpdate: $e"
                                        )
                                    }

                                    else -> {
                                        throw e
                                    }
                                }
                            }
                        }
                        // The cached object's id is reported back whether or not an update was
                        // sent, so postExecuteSyncTaskElements can link the local object.
                        taskElement.syncUpdateSpec?.remoteTag = id
                    } else {
                        if (logger.isDebugEnabled) {
                            logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                    "($syncObjType): existing ${apiClass.simpleName} with id=$remoteTag not found, will create")
                        }
                        create = true
                    }
                } else if (remoteTag != null) {
                    // Without a UUID, the remote id from sync state is used the same way,
                    // including the cache comparison and the 400 handling.
                    var existingFromCache = cacheGet(cache, remoteTag)
                    if (existingFromCache != null) {
                        if (logger.isDebugEnabled) {
                            logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                    "($syncObjType): existingFromCache: $existingFromCache")
                        }
                        // The copy takes the remoteTag as its id, so equality with the cached
                        // object ignores only the id.
                        var apiUpdateWithId = createCopyWithId(remoteTag, apiUpdate)
                        val existingFromApi = apiGet(api, remoteTag)
                        if (logger.isDebugEnabled) {
                            logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                    "($syncObjType): existingFromApi:   $existingFromApi")
                        }
                        if (existingFromCache != existingFromApi) {
                            logger.warn(
                                "${controllerState.logPrefix}executeSyncTaskElement " +
                                        "($syncObjType): existingFromCache != existingFromApi for remoteTag=$remoteTag"
                            )
                            logger.warn(
                                "${controllerState.logPrefix}executeSyncTaskElement " +
                                        "($syncObjType):  existingFromApi:   $existingFromApi"
                            )
                            logger.warn(
                                "${controllerState.logPrefix}executeSyncTaskElement " +
                                        "($syncObjType):  existingFromCache: $existingFromCache"
                            )
                        }
                        if (noRelevantChange(apiUpdateWithId, existingFromCache)) {
                            if (logger.isDebugEnabled) {
                                logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                        "($syncObjType): no relevant change to ${apiClass.simpleName}, not updating: $existingFromCache")
                            }
                            if (logger.isDebugEnabled) {
                                logger.debug(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType):  apiUpdateWithId:   $apiUpdateWithId"
                                )
                                logger.debug(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType):  existingFromCache: $existingFromCache"
                                )
                            }
                        } else {
                            if (logger.isDebugEnabled) {
                                logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                        "($syncObjType): relevant change to ${apiClass.simpleName}, updating")
                            }
                            if (logger.isDebugEnabled) {
                                logger.debug(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType):  apiUpdateWithId:   $apiUpdateWithId"
                                )
                                logger.debug(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType):  existingFromCache: $existingFromCache"
                                )
                            }
                            try {
                                val updated = apiUpdate(api, remoteTag, apiUpdate)
                                if (logger.isDebugEnabled) {
                                    logger.debug(
                                        "${controllerState.logPrefix}executeSyncTaskElement " +
                                                "($syncObjType): updated: $updated"
                                    )
                                }
                                cacheUpdate(cache, updated)
                                result.updated = true
                            } catch (e: HttpStatusCodeException) {
                                when (e.statusCode) {
                                    HttpURLConnection.HTTP_BAD_REQUEST -> {
                                        logger.warn(
                                            "${controllerState.logPrefix}executeSyncTaskElement " +
                                                    "($syncObjType): received ${e.statusCode}, logging and carrying on.  " +
                                                    "Was attempting to update ${apiClass.simpleName} $apiUpdate: $e"
                                        )
                                    }

                                    else -> {
                                        throw e
                                    }
                                }
                            }
                        }
                        // The remoteTag is echoed back into syncUpdateSpec, whether updated or
                        // not.
                        taskElement.syncUpdateSpec?.remoteTag = remoteTag
                    } else {
                        if (logger.isDebugEnabled) {
                            logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                    "($syncObjType): existing ${apiClass.simpleName} with id=$remoteTag not found, will create")
                        }
                        create = true
                    }
                } else {
                    // With no UUID and no remoteTag, the object is always created.
                    create = true
                }
                if (create) {
                    try {
                        // The created object's id and UUID come from the API reply. Pairs have no
                        // id, so only their UUID is used.
                        val created = apiCreate(api, apiUpdate)
                        val externalUuid = getExternalUuid(created)
                        val id = try {
                            getId(created)
                        } catch (e: UnsupportedOperationException) {
                            null
                        }
                        if (logger.isDebugEnabled) {
                            logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                    "($syncObjType): created: $created")
                        }
                        // The read-back after a create only logs mismatches or errors; it never
                        // fails the create.
                        try {
                            val gotAfterCreate = when {
                                id != null -> {
                                    apiGet(api, id)
                                }

                                externalUuid != null -> {
                                    apiGetByExternalUuid(api, externalUuid)
                                }

                                else -> {
                                    logger.warn(
                                        "${controllerState.logPrefix}executeSyncTaskElement ($syncObjType): " +
                                                "cannot validate with get after create: id and externalUuid are both null"
                                    )
                                    null
                                }
                            }
                            if (gotAfterCreate == null) {
                                logger.warn(
                                    "${controllerState.logPrefix}executeSyncTaskElement ($syncObjType): " +
                                            "gotAfterCreate == null for id=$id externalUuid=$externalUuid"
                                )
                            } else if (gotAfterCreate != created) {
                                logger.warn(
                                    "${controllerState.logPrefix}executeSyncTaskElement ($syncObjType): " +
                                            "gotAfterCreate != created for id=$id externalUuid=$externalUuid"
                                )
                                logger.warn(
                                    "${controllerState.logPrefix}executeSyncTaskElement ($syncObjType): " +
                                            "gotAfterCreate: $gotAfterCreate"
                                )
                                logger.warn(
                                    "${controllerState.logPrefix}executeSyncTaskElement ($syncObjType): " +
                                            "created:        $created"
                                )
                            } else if (logger.isTraceEnabled) {
                                logger.trace(
                                    "${controllerState.logPrefix}executeSyncTaskElement ($syncObjType): " +
                                            "gotAfterCreate == created for id=$id externalUuid=$externalUuid"
                                )
                            }
                        } catch (e: Exception) {
                            logger.warn(
                                "${controllerState.logPrefix}executeSyncTaskElement ($syncObjType): " +
                                        "gotAfterCreate: $e",
                                e
                            )
                        }
                        // The object returned by the create, not the read-back, goes into the
                        // cache.
                        cacheCreate(cache, created)
                        result.created = true
                        // Null for pairs, which have no id.
                        taskElement.syncUpdateSpec?.remoteTag = id
                        if (logger.isDebugEnabled) {
                            logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                    "($syncObjType): created ${apiClass.simpleName}, id=$id externalUuid=$externalUuid")
                        }
                    } catch (e: HttpStatusCodeException) {
                        // A 400 on create is logged and absorbed; created stays false and nothing
                        // is cached.
                        when (e.statusCode) {
                            HttpURLConnection.HTTP_BAD_REQUEST -> {
                                logger.warn(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType): received ${e.statusCode}, logging and carrying on.  " +
                                            "Was attempting to create ${apiClass.simpleName} $apiUpdate: $e"
                                )
                            }

                            else -> {
                                throw e
                            }
                        }
                    }
                }
            } else if (taskElement.apiDelete != null) {
                    // Deletes go by UUID first and by remote id second. 400 and 404 are logged and
                    // absorbed, so a remote object already gone is not an error.
                    if (externalUuid != null) {
                    if (logger.isDebugEnabled) {
                        logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                "($syncObjType): deleting ${apiClass.simpleName} with externalUuid=$externalUuid")
                    }
                    try {
                        // The API is called first, then the cache; if the API call throws, the
                        // cache entry stays.
                        apiDeleteByExternalUuid(api, externalUuid)
                        cacheDeleteByExternalUuid(cache, externalUuid)
                        result.deleted = true
                    } catch (e: UnsupportedOperationException) {
                        // Adapters without a by-UUID delete only warn and do not fall back to the
                        // remote id.
                        logger.warn(
                            "${controllerState.logPrefix}executeSyncTaskElement " +
                                    "($syncObjType): deleteByExternalUuid not supported for ${apiClass.simpleName}"
                        )
                    } catch (e: HttpStatusCodeException) {
                        when (e.statusCode) {
                            HttpURLConnection.HTTP_BAD_REQUEST -> {
                                logger.warn(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType): received ${e.statusCode}, logging and carrying on.  " +
                                            "Was attempting to delete ${apiClass.simpleName} ${taskElement.apiDelete} " +
                                            "by externalUuid=$externalUuid: $e"
                                )
                            }

                            HttpURLConnection.HTTP_NOT_FOUND -> {
                                if (logger.isDebugEnabled) {
                                    logger.debug(
                                        "${controllerState.logPrefix}executeSyncTaskElement " +
                                                "($syncObjType): received ${e.statusCode}, logging and carrying on.  " +
                                                "Was attempting to delete ${apiClass.simpleName} ${taskElement.apiDelete} " +
                                                "by externalUuid=$externalUuid: $e"
                                    )
                                }
                            }

                            else -> {
                                throw e
                            }
                        }
                    }
                } else if (remoteTag != null) {
                    if (logger.isDebugEnabled) {
                        logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                "($syncObjType): deleting ${apiClass.simpleName} with id=$remoteTag")
                    }
                    try {
                        // Used only when no UUID could be derived.
                        apiDelete(api, remoteTag)
                        cacheDelete(cache, remoteTag)
                        result.deleted = true
                    } catch (e: UnsupportedOperationException) {
                        logger.warn(
                            "${controllerState.logPrefix}executeSyncTaskElement " +
                                    "($syncObjType): delete not supported for ${apiClass.simpleName} by id, and no externalUuid"
                        )
                    } catch (e: HttpStatusCodeException) {
                        when (e.statusCode) {
                            HttpURLConnection.HTTP_BAD_REQUEST -> {
                                logger.warn(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType): received ${e.statusCode}, logging and carrying on.  " +
                                            "Was attempting to delete ${apiClass.simpleName} ${taskElement.apiDelete} " +
                                            "by id=$remoteTag: $e"
                                )
                            }

                            HttpURLConnection.HTTP_NOT_FOUND -> {
                                if (logger.isDebugEnabled) {
                                    logger.debug(
                                        "${controllerState.logPrefix}executeSyncTaskElement " +
                                                "($syncObjType): received ${e.statusCode}, logging and carrying on.  " +
                                                "Was attempting to delete ${apiClass.simpleName} ${taskElement.apiDelete} " +
                                                "by id=$remoteTag: $e"
                                    )
                                }
                            }

                            else -> {
                                throw e
                            }
                        }
                    }
                } else {
                    // Neither key is known, so nothing is deleted.
                    logger.warn(
                        "${controllerState.logPrefix}executeSyncTaskElement " +
                                "($syncObjType): delete: cannot delete ${apiClass.simpleName} " +
                                "without remoteTag or externalUuid: ${taskElement.apiDelete}"
                    )
                }
            }

            return result
        }
    }
// Inner sync adapters for action schedules, auto-lock schedules and auto-lock schedule pairs.

    inner class SyncAdapter_ActionSchedule : SyncAdapter<ActionSchedule>(ActionSchedule::class.java) {
        override fun getId(o: ActionSchedule): String {
            // The !! throws if a cached or returned schedule has no id.
            return o.id!!
        }

        override fun getExternalUuid(o: ActionSchedule): String? {
            return o.externalUuid
        }

        override fun toSyntheticUuid(sourceUnid: Int): String? {
            // Owner 0 with the action-schedule source, the same value
            // toExternalUuid_ActionSchedule and postExecuteSyncTaskElements use.
            return z9.drivers.korelock.toSyntheticUuid(0, sourceUnid,
                KoreLockUuidSource.ACTION_SCHEDULE_FROM_Z9_SCHED)
        }

        override fun createCopyWithId(id: String?, o: ActionSchedule): ActionSchedule {
            // Copies everything but the id, so noRelevantChange compares content with the cached
            // id.
            return ActionSchedule(id, o.externalUuid, o.name, o.schedule)
        }

        override fun cacheGet(cache: KoreLockApiCache, id: String): ActionSchedule? {
            return cache.getActionSchedule(id)
        }

        override fun cacheGetByExternalUuid(cache: KoreLockApiCache, externalUuid: String): ActionSchedule? {
            return cache.getActionScheduleByExternalUuid(externalUuid)
        }

        override fun cacheGetAll(cache: KoreLockApiCache): List<ActionSchedule> {
            return cache.getAllActionSchedule()
        }

        override fun apiGet(api: KoreLockApi, id: String): ActionSchedule? {
            return api.getActionSchedule(id)
        }

        override fun apiGetByExternalUuid(api: KoreLockApi, externalUuid: String): ActionSchedule? {
            return api.getActionScheduleByExternalUuid(externalUuid)
        }

        override fun apiUpdate(api: KoreLockApi, id: String, o: ActionSchedule): ActionSchedule {
            return api.updateActionSchedule(id, o)
        }

        override fun apiUpdateByExternalUuid(api: KoreLockApi, externalUuid: String,
                                             o: ActionSchedule): ActionSchedule {
            return api.updateActionScheduleByExternalUuid(externalUuid, o)
        }

        override fun cacheUpdate(cache: KoreLockApiCache, o: ActionSchedule) {
            cache.updateActionSchedule(o)
        }

        override fun apiCreate(api: KoreLockApi, o: ActionSchedule): ActionSchedule {
            return api.createActionSchedule(o)
        }

        override fun cacheCreate(cache: KoreLockApiCache, o: ActionSchedule) {
            cache.createActionSchedule(o)
        }

        override fun apiDelete(api: KoreLockApi, id: String) {
            api.deleteActionSchedule(id)
        }

        override fun apiDeleteByExternalUuid(api: KoreLockApi, externalUuid: String) {
            api.deleteActionScheduleByExternalUuid(externalUuid)
        }

        override fun cacheDelete(cache: KoreLockApiCache, id: String) {
            cache.deleteActionSchedule(id)
        }

        override fun cacheDeleteByExternalUuid(cache: KoreLockApiCache, externalUuid: String) {
            cache.deleteActionScheduleByExternalUuid(externalUuid)
        }

    }

    // Handles single auto-lock schedules. It is reached only through the pair adapter, which calls
    // its cache and API methods and its noRelevantChange.
    inner class SyncAdapter_AutoLockSchedule
            : SyncAdapter<AutoLockSchedule>(AutoLockSchedule::class.java) {
        override fun getId(o: AutoLockSchedule): String {
            return o.id!!
        }

        override fun getExternalUuid(o: AutoLockSchedule): String? {
            return o.externalUuid
        }

        // Single schedules get their UUIDs from the pair adapter's owners 1 and 2, not from a
        // unid.
        override fun toSyntheticUuid(sourceUnid: Int): String? {
            throw UnsupportedOperationException(
                "toSyntheticUuid not supported for AutoLockSchedule")
        }

        override fun createCopyWithId(id: String?, o: AutoLockSchedule): AutoLockSchedule {
            // Copies everything but the id, as the other adapters do.
            return AutoLockSchedule(id, o.externalUuid, o.name, o.schedule)
        }

        override fun cacheGet(cache: KoreLockApiCache, id: String): AutoLockSchedule? {
            return cache.getAutoLockSchedule(id)
        }

        override fun cacheGetByExternalUuid(cache: KoreLockApiCache,
                                            externalUuid: String): AutoLockSchedule? {
            return cache.getAutoLockScheduleByExternalUuid(externalUuid)
        }

        override fun cacheGetAll(cache: KoreLockApiCache): List<AutoLockSchedule> {
            return cache.getAllAutoLockSchedule()
        }

        override fun apiGet(api: KoreLockApi, id: String): AutoLockSchedule? {
            return api.getAutoLockSchedule(id)
        }

        override fun apiGetByExternalUuid(api: KoreLockApi,
                                          externalUuid: String): AutoLockSchedule? {
            return api.getAutoLockScheduleByExternalUuid(externalUuid)
        }

        override fun apiUpdate(api: KoreLockApi, id: String, o: AutoLockSchedule): AutoLockSchedule {
            return api.updateAutoLockSchedule(id, o)
        }

        override fun apiUpdateByExternalUuid(api: KoreLockApi, externalUuid: String,
                                             o: AutoLockSchedule): AutoLockSchedule {
            return api.updateAutoLockScheduleByExternalUuid(externalUuid, o)
        }

        override fun cacheUpdate(cache: KoreLockApiCache, o: AutoLockSchedule) {
            cache.updateAutoLockSchedule(o)
        }

        override fun apiCreate(api: KoreLockApi, o: AutoLockSchedule): AutoLockSchedule {
            return api.createAutoLockSchedule(o)
        }

        override fun cacheCreate(cache: KoreLockApiCache, o: AutoLockSchedule) {
            cache.createAutoLockSchedule(o)
        }

        override fun apiDelete(api: KoreLockApi, id: String) {
            api.deleteAutoLockSchedule(id)
        }

        override fun apiDeleteByExternalUuid(api: KoreLockApi, externalUuid: String) {
            api.deleteAutoLockScheduleByExternalUuid(externalUuid)
        }

        override fun cacheDelete(cache: KoreLockApiCache, id: String) {
            cache.deleteAutoLockSchedule(id)
        }

        override fun cacheDeleteByExternalUuid(cache: KoreLockApiCache, externalUuid: String) {
            cache.deleteAutoLockScheduleByExternalUuid(externalUuid)
        }

    }

	// Syncs an AutoLockSchedulePair by delegating each half of the pair to the auto-lock schedule adapter.
    inner class SyncAdapter_AutoLockSchedulePair
            : SyncAdapter<AutoLockSchedulePair>(AutoLockSchedulePair::class.java) {
        // One helper adapter does all the single-schedule work; this adapter only splits pairs
        // into halves and joins them again.
        val syncAdapter_AutoLockSchedule = SyncAdapter_AutoLockSchedule()

        // owner 0 gives the pair UUID, 1 the normal schedule's UUID, 2 the inverted schedule's UUID
        private fun getExternalUuidWithOwner(externalUuid: String, owner: Int): String {
            // Converts a UUID into the form for the given owner under the auto-lock source.
            return z9.drivers.korelock.getExternalUuidWithOwner(
                externalUuid, owner, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED)
        }

        // Pairs have no remote id. executeSyncTaskElement and selectiveDelete catch this and go by
        // UUID.
        override fun getId(o: AutoLockSchedulePair): String {
            throw UnsupportedOperationException("getId not supported for AutoLockSchedulePair")
        }

        override fun getExternalUuid(o: AutoLockSchedulePair): String? {
            return o.externalUuid
        }

        // Owner 0 of the Sched unid gives the pair's own UUID, from which both halves' UUIDs are
        // derived.
        override fun toSyntheticUuid(sourceUnid: Int): String? {
            return z9.drivers.korelock.toSyntheticUuid(0, sourceUnid,
                KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED)
        }

        override fun createCopyWithId(id: String?,
                                      o: AutoLockSchedulePair): AutoLockSchedulePair {
            // A pair holds no id of its own, so id is ignored. The warning is logged on every
            // call, including the ones from executeSyncTaskElement.
            logger.warn("createCopyWithId: id=${id} is ignored")
            return AutoLockSchedulePair(o.externalUuid, o.normal, o.inverted)
        }

        override fun cacheGet(cache: KoreLockApiCache, id: String): AutoLockSchedulePair? {
            throw UnsupportedOperationException()
        }

        override fun cacheGetByExternalUuid(cache: KoreLockApiCache,
                                            externalUuid: String): AutoLockSchedulePair? {
            // Only a pair UUID, owner 0, is accepted. The halves' UUIDs are derived from it, and
            // the two cached halves are joined.
            val externalUuid_Pair = getExternalUuidWithOwner(externalUuid, 0)
            if (externalUuid != externalUuid_Pair) {
                throw IllegalArgumentException("cacheGetByExternalUuid: externalUuid=${externalUuid} "
                    + "is not a pair UUID")
            }
            val externalUuid_Normal = getExternalUuidWithOwner(externalUuid, 1)
            val externalUuid_Inverted = getExternalUuidWithOwner(externalUuid, 2)
            if (externalUuid_Normal == externalUuid) {
                throw IllegalArgumentException("cacheGetByExternalUuid: externalUuid=${externalUuid} "
                    + "is not a pair UUID")
            }
            if (externalUuid_Inverted == externalUuid) {
                throw IllegalArgumentException("cacheGetByExternalUuid: externalUuid=${externalUuid} "
                    + "is not a pair UUID")
            }
            val result = AutoLockSchedulePair(externalUuid,
                syncAdapter_AutoLockSchedule.cacheGetByExternalUuid(cache, externalUuid_Normal),
                syncAdapter_AutoLockSchedule.cacheGetByExternalUuid(cache, externalUuid_Inverted))
            // With neither half cached, the result is null, so the caller creates the pair.
            if (result.normal == null && result.inverted == null) {
                return null
            }
            return result
        }

        override fun cacheGetAll(cache: KoreLockApiCache): List<AutoLockSchedulePair> {
            // Pairs are rebuilt from the single cached schedules.
            val all = syncAdapter_AutoLockSchedule.cacheGetAll(cache)
            val pairExternalUuids = LinkedHashSet<String>()
            val byPairExternalUuid_Normal = mutableMapOf<String, AutoLockSchedule>()
            val byPairExternalUuid_Inverted = mutableMapOf<String, AutoLockSchedule>()
            all.forEach {
                val externalUuid = it.externalUuid
                if (externalUuid != null) {
                    // Each schedule's UUID is mapped to its owner-0 form, then sorted into normal
                    // or inverted by comparing it with the owner-1 and owner-2 forms.
                    val externalUuid_Pair = getExternalUuidWithOwner(externalUuid, 0)
                    if (externalUuid == externalUuid_Pair) {
                        logger.warn("cacheGetAll: externalUuid=${externalUuid} is a pair UUID")
                    }
                    val externalUuid_Normal = getExternalUuidWithOwner(externalUuid_Pair, 1)
                    val externalUuid_Inverted = getExternalUuidWithOwner(externalUuid_Pair, 2)
                    if (externalUuid_Normal == externalUuid) {
                        byPairExternalUuid_Normal[externalUuid_Pair] = it
                        pairExternalUuids.add(externalUuid_Pair)
                    } else if (externalUuid_Inverted == externalUuid) {
                        byPairExternalUuid_Inverted[externalUuid_Pair] = it
                        pairExternalUuids.add(externalUuid_Pair)
                    } else {
                        // A schedule whose UUID matches neither form is dropped from the pairs.
                        logger.warn("cacheGetAll: externalUuid=${externalUuid} does not match either"
                            + " normal or inverted")
                    }
                }
            }
            val result = mutableListOf<AutoLockSchedulePair>()
            // A pair may hold only one half. Pairs come out in the order their first half was
            // seen.
            pairExternalUuids.forEach {
                val externalUuid_Pair = it
                result.add(AutoLockSchedulePair(externalUuid_Pair,
                    byPairExternalUuid_Normal[externalUuid_Pair],
                    byPairExternalUuid_Inverted[externalUuid_Pair]))
            }
            return result
        }

        override fun apiGet(api: KoreLockApi, id: String): AutoLockSchedulePair? {
            throw UnsupportedOperationException()
        }

        override fun apiGetByExternalUuid(api: KoreLockApi,
                                          externalUuid: String): AutoLockSchedulePair? {
            // Two API reads, one per half. One missing half is warned about, and both missing
            // gives null.
            val externalUuid_Pair = getExternalUuidWithOwner(externalUuid, 0)
            if (externalUuid != externalUuid_Pair) {
                throw IllegalArgumentException("apiGetByExternalUuid: "
                    + "externalUuid=${externalUuid} is not a pair UUID")
            }
            val externalUuid_Normal = getExternalUuidWithOwner(externalUuid, 1)
            val externalUuid_Inverted = getExternalUuidWithOwner(externalUuid, 2)
            val result_Normal =
                syncAdapter_AutoLockSchedule.apiGetByExternalUuid(api, externalUuid_Normal)
            val result_Inverted =
                syncAdapter_AutoLockSchedule.apiGetByExternalUuid(api, externalUuid_Inverted)
            if (result_Normal == null && result_Inverted == null) {
                return null
            }
            if (result_Normal == null) {
                logger.warn("apiGetByExternalUuid: result_Normal == null "
                    + "for externalUuid=${externalUuid}")
            }
            if (result_Inverted == null) {
                logger.warn("apiGetByExternalUuid: result_Inverted == null "
                    + "for externalUuid=${externalUuid}")
            }
            return AutoLockSchedulePair(externalUuid, result_Normal, result_Inverted)
        }

        override fun apiUpdate(api: KoreLockApi, id: String, o: AutoLockSchedulePair): AutoLockSchedulePair {
            // Pairs are updated only by UUID, never by id.
            throw UnsupportedOperationException()
        }

		override fun apiUpdateByExternalUuid(api: KoreLockApi, externalUuid: String, o: AutoLockSchedulePair): AutoLockSchedulePair {
			// Each present half is updated under its own UUID.
			val externalUuid_Pair = getExternalUuidWithOwner(externalUuid, 0)

			if (externalUuid != externalUuid_Pair) {
				throw IllegalArgumentException("apiUpdateByExternalUuid: externalUuid=$externalUuid is not a pair UUID")
			}

            val externalUuid_Normal = getExternalUuidWithOwner(externalUuid, 1)
            val externalUuid_Inverted = getExternalUuidWithOwner(externalUuid, 2)

            val o_Normal = o.normal
            val o_Inverted = o.inverted

            // At least one half must be present.
            if (o_Normal == null && o_Inverted == null) {
                throw IllegalArgumentException("apiUpdateByExternalUuid: both normal and inverted are null")
            }

	        var updated_Normal: AutoLockSchedule? = null
	        var updated_Inverted: AutoLockSchedule? = null

	        var httpStatusCodeException_Normal: HttpStatusCodeException? = null
	        var httpStatusCodeException_Inverted: HttpStatusCodeException? = null

            try {
                updated_Normal = o_Normal?.let {
                    syncAdapter_AutoLockSchedule.apiUpdateByExternalUuid(
                        api,
                        externalUuid_Normal,
                        it
                    )
                }
            } catch (e: HttpStatusCodeException) {
                updated_Normal = null
                httpStatusCodeException_Normal = e

                // A 404 on a half falls back to creating that half after both updates have been
                // tried. Any other status code propagates at once.
                if (e.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    logger.warn("apiUpdateByExternalUuid: 404 for externalUuid=$externalUuid_Normal, will try to create")
                } else {
                    throw e
                }
            }

            try {
                updated_Inverted = o_Inverted?.let {
                    syncAdapter_AutoLockSchedule.apiUpdateByExternalUuid(
                        api,
                        externalUuid_Inverted,
                        it
                    )
                }
            } catch (e: HttpStatusCodeException) {
                updated_Inverted = null
                httpStatusCodeException_Inverted = e

                if (e.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    logger.warn("apiUpdateByExternalUuid: 404 for externalUuid=$externalUuid_Inverted, will try to create")
                } else {
                    throw e
                }
            }

            // o_Normal is not null here, since a 404 can only come from the update call made when
            // it was present.
            if (httpStatusCodeException_Normal != null) {
                try {
                    updated_Normal = syncAdapter_AutoLockSchedule.apiCreate(
                        api,
                        o_Normal!!,
                    )
                } catch (e: HttpStatusCodeException) {
                    // A 400 on that create is logged, and the half stays null in the returned
                    // pair.
                    if (e.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        logger.warn("apiUpdateByExternalUuid: received ${e.statusCode}, logging and carrying on.  Was attempting to create AutoLockSchedule $o_Normal: $e")
                    } else {
                        throw e
                    }
                }
            }

            if (httpStatusCodeException_Inverted != null) {
                try {
                    updated_Inverted = syncAdapter_AutoLockSchedule.apiCreate(
                        api,
                        o_Inverted!!,
                    )
                } catch (e: HttpStatusCodeException) {
                    if (e.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                        logger.warn("apiUpdateByExternalUuid: received ${e.statusCode}, logging and carrying on.  Was attempting to create AutoLockSchedule $o_Inverted: $e")
                    } else {
                        throw e
                    }
                }
            }

			// The returned pair holds whatever came back, so a half that failed to create is null
			// and cacheUpdate skips it.
			return AutoLockSchedulePair(
				externalUuid = externalUuid,
				normal = updated_Normal,
				inverted = updated_Inverted
			)
		}

		override fun cacheUpdate(cache: KoreLockApiCache, o: AutoLockSchedulePair) {
			val o_Normal = o.normal
			val o_Inverted = o.inverted

			// Each non-null half is written to the cache; a null half removes nothing from it.
			o_Normal?.let { syncAdapter_AutoLockSchedule.cacheUpdate(cache, it) }
			o_Inverted?.let { syncAdapter_AutoLockSchedule.cacheUpdate(cache, it) }
		}

		override fun apiCreate(api: KoreLockApi, o: AutoLockSchedulePair): AutoLockSchedulePair {
			// Creating requires the pair UUID, since the halves' UUIDs come from it.
			val externalUuid = o.externalUuid ?: throw IllegalArgumentException("apiCreate: externalUuid is null")
            val externalUuid_Pair = getExternalUuidWithOwner(externalUuid, 0)

            if (externalUuid != externalUuid_Pair) {
                throw IllegalArgumentException("apiCreate: externalUuid=$externalUuid is not a pair UUID")
            }

            val o_Normal = o.normal
            val o_Inverted = o.inverted

            if (o_Normal == null && o_Inverted == null) {
                throw IllegalArgumentException("apiCreate: both normal and inverted are null")
            }

            // The normal half is created first, then the inverted half; the reply pair keeps the
            // given UUID.
            val created_Normal = o_Normal?.let { syncAdapter_AutoLockSchedule.apiCreate(api, it) }
            val created_Inverted = o_Inverted?.let { syncAdapter_AutoLockSchedule.apiCreate(api, it) }

			return AutoLockSchedulePair(
				externalUuid = externalUuid,
				normal = created_Normal,
				inverted = created_Inverted
			)
		}

		override fun cacheCreate(cache: KoreLockApiCache, o: AutoLockSchedulePair) {
            // The same pair-UUID and at-least-one-half checks as apiCreate.
            val externalUuid = o.externalUuid ?: throw IllegalArgumentException("cacheCreate: externalUuid is null")
            val externalUuid_Pair = getExternalUuidWithOwner(externalUuid, 0)

            if (externalUuid != externalUuid_Pair) {
                throw IllegalArgumentException("cacheCreate: externalUuid=$externalUuid is not a pair UUID")
            }

			val o_Normal = o.normal
            val o_Inverted = o.inverted

            if (o_Normal == null && o_Inverted == null) {
                throw IllegalArgumentException("cacheCreate: both normal and inverted are null")
            }

            // Each present half is added to the cache as a single auto-lock schedule.
            o_Normal?.let { syncAdapter_AutoLockSchedule.cacheCreate(cache, it) }
            o_Inverted?.let { syncAdapter_AutoLockSchedule.cacheCreate(cache, it) }
		}

		override fun apiDelete(api: KoreLockApi, id: String) {
			// Pairs are deleted only by UUID, never by id.
			throw UnsupportedOperationException()
		}

		override fun apiDeleteByExternalUuid(api: KoreLockApi, externalUuid: String) {
			// Both halves are deleted by their own UUIDs.
			val externalUuid_Pair = getExternalUuidWithOwner(externalUuid, 0)

			if (externalUuid != externalUuid_Pair) {
				throw IllegalArgumentException("apiDeleteByExternalUuid: externalUuid=$externalUuid is not a pair UUID")
			}

            val externalUuid_Normal = getExternalUuidWithOwner(externalUuid, 1)
            val externalUuid_Inverted = getExternalUuidWithOwner(externalUuid, 2)

            val httpStatusCodeExceptions = mutableListOf<HttpStatusCodeException>()

            try {
                syncAdapter_AutoLockSchedule.apiDeleteByExternalUuid(api, externalUuid_Normal)
            } catch (e: HttpStatusCodeException) {
                // A 404 on one half is collected; any other status code propagates.
                if (e.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    httpStatusCodeExceptions.add(e)
                } else {
                    throw e
                }
            }

            try {
                syncAdapter_AutoLockSchedule.apiDeleteByExternalUuid(api, externalUuid_Inverted)
            } catch (e: HttpStatusCodeException) {
                if (e.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    httpStatusCodeExceptions.add(e)
                } else {
                    throw e
                }
            }

            // Only fail when neither half existed
            if (httpStatusCodeExceptions.size == 2) {
                // If the normal half is deleted and the inverted gives 404, the delete succeeds.
                // If both give 404, the first 404 is thrown, and executeSyncTaskElement treats it
                // as already gone.
                throw httpStatusCodeExceptions.first()
            }
		}

		override fun cacheDelete(cache: KoreLockApiCache, id: String) {
			throw UnsupportedOperationException()
		}

		override fun cacheDeleteByExternalUuid(cache: KoreLockApiCache, externalUuid: String) {
            // Only a pair UUID is accepted; both halves are removed from the cache by their
            // derived UUIDs.
            val externalUuid_Pair = getExternalUuidWithOwner(externalUuid, 0)

            if (externalUuid != externalUuid_Pair) {
                throw IllegalArgumentException("cacheDeleteByExternalUuid: externalUuid=$externalUuid is not a pair UUID")
            }

            val externalUuid_Normal = getExternalUuidWithOwner(externalUuid, 1)
            val externalUuid_Inverted = getExternalUuidWithOwner(externalUuid, 2)

            syncAdapter_AutoLockSchedule.cacheDeleteByExternalUuid(cache, externalUuid_Normal)
            syncAdapter_AutoLockSchedule.cacheDeleteByExternalUuid(cache, externalUuid_Inverted)
		}

		override fun noRelevantChange(a: AutoLockSchedulePair, b: AutoLockSchedulePair): Boolean {
            // The pair counts as changed when one side lacks a half the other has, when a present
            // half differs by equality, or when the pair UUIDs differ. pairEqual only chooses the
            // log level, warning when it disagrees with that result.
            val pairEqual = a == b

			if ((a.normal == null) != (b.normal == null)) {
                if (pairEqual) {
                    logger.warn("noRelevantChange: a: $a")
                    logger.warn("noRelevantChange: b: $b")
                    logger.warn("noRelevantChange: pairEqual=true, but normal is null in one but not the other, returning false")
                } else if (logger.isDebugEnabled) {
                    logger.debug("noRelevantChange: a: $a")
                    logger.debug("noRelevantChange: b: $b")
                    logger.debug("noRelevantChange: normal is null in one but not the other, returning false")
                }
				return false
			}

			if ((a.inverted == null) != (b.inverted == null)) {
                if (pairEqual) {
                    logger.warn("noRelevantChange: a: $a")
                    logger.warn("noRelevantChange: b: $b")
                    logger.warn("noRelevantChange: pairEqual=true, but inverted is null in one but not the other, returning false")
                } else if (logger.isDebugEnabled) {
                    logger.debug("noRelevantChange: a: $a")
                    logger.debug("noRelevantChange: b: $b")
                    logger.debug("noRelevantChange: inverted is null in one but not the other, returning false")
                }
				return false
			}

            // Reached only when both sides have the same halves present, so the !! on b's half
            // holds.
            if (a.normal != null) {
                if (!syncAdapter_AutoLockSchedule.noRelevantChange(a.normal!!, b.normal!!)) {
                    if (pairEqual) {
                        logger.warn("noRelevantChange: a: $a")
                        logger.warn("noRelevantChange: b: $b")
                        logger.warn("noRelevantChange: pairEqual=true, but normal is different, returning false")
                    } else if (logger.isDebugEnabled) {
                        logger.debug("noRelevantChange: a: $a")
                        logger.debug("noRelevantChange: b: $b")
                        logger.debug("noRelevantChange: normal is different, returning false")
                    }
                    return false
                }
            }

            if (a.inverted != null) {
                if (!syncAdapter_AutoLockSchedule.noRelevantChange(a.inverted!!, b.inverted!!)) {
                    if (pairEqual) {
                        logger.warn("noRelevantChange: a: $a")
                        logger.warn("noRelevantChange: b: $b")
                        logger.warn("noRelevantChange: pairEqual=true, but inverted is different, returning false")
                    } else if (logger.isDebugEnabled) {
                        logger.debug("noRelevantChange: a: $a")
                        logger.debug("noRelevantChange: b: $b")
                        logger.debug("noRelevantChange: inverted is different, returning false")
                    }
                    return false
                }
            }

            // The pair UUIDs are compared last.
            if (a.externalUuid != b.externalUuid) {
                if (pairEqual) {
                    logger.warn("noRelevantChange: a: $a")
                    logger.warn("noRelevantChange: b: $b")
                    logger.warn("noRelevantChange: pairEqual=true, but externalUuid is different, returning false")
                }
                return false
            }

            // Plain pair equality failed, but none of the checks above found a difference, so the
            // result is no change and a warning is logged.
            if (!pairEqual) {
                logger.warn("noRelevantChange: a: $a")
                logger.warn("noRelevantChange: b: $b")
                logger.warn("noRelevantChange: pairEqual=false, but no differences found, returning true")
            }

			return true
		}
    }

  inner class SyncAdapter_CredentialHolderWithGrants: SyncAdapter<CredentialHolderWithGrants>(
    apiClass = CredentialHolderWithGrants::class.java,
  ) {
    /**
     * The !! throws for a holder without an id.
     */
    override fun getId(o: CredentialHolderWithGrants): String =
      o.credentialHolder.id!!
    override fun getExternalUuid(o: CredentialHolderWithGrants): String? =
      o.credentialHolder.externalUuid
    /**
     * Owner 0 with the credential-holder source, matching toExternalUuid_CredentialHolder.
     */
    override fun toSyntheticUuid(sourceUnid: Int): String? =
      toSyntheticUuid(
        owner = 0,
        sourceUnid = sourceUnid,
        source = KoreLockUuidSource.CRED_HOLDER_FROM_Z9_CRED,
      )
    /**
     * Copies every holder field under the new id. The grants go into a new list, so later edits to
     * the copy's list do not touch the original's.
     */
    override fun createCopyWithId(id: String?, o: CredentialHolderWithGrants): CredentialHolderWithGrants =
      CredentialHolderWithGrants(
        credentialHolder = CredentialHolder(
          id = id,
          externalUuid = o.credentialHolder.externalUuid,
          name = o.credentialHolder.name,
          email = o.credentialHolder.email,
          pin = o.credentialHolder.pin,
          cardNumber = o.credentialHolder.cardNumber,
          weekScheduleId = o.credentialHolder.weekScheduleId,
          holidayScheduleId = o.credentialHolder.holidayScheduleId,
          startTime = o.credentialHolder.startTime,
          endTime = o.credentialHolder.endTime,
        ),
        grants = ArrayList(o.grants),
      )

    /**
     * Cache and API calls all pass through to the holder-with-grants methods, which keep a holder
     * and its grants together.
     */
    override fun cacheGet(cache: KoreLockApiCache, id: String): CredentialHolderWithGrants? =
      cache.getCredentialHolderWithGrants(id)
    override fun cacheGetByExternalUuid(cache: KoreLockApiCache, externalUuid: String): CredentialHolderWithGrants? =
      cache.getCredentialHolderWithGrantsByExternalUuid(externalUuid)
    override fun cacheGetAll(cache: KoreLockApiCache): List<CredentialHolderWithGrants> =
      cache.getAllCredentialHolderWithGrants()
    override fun apiGet(api: KoreLockApi, id: String): CredentialHolderWithGrants? =
      api.getCredentialHolderWithGrants(id)
    override fun apiGetByExternalUuid(api: KoreLockApi, externalUuid: String): CredentialHolderWithGrants? =
      api.getCredentialHolderWithGrantsByExternalUuid(externalUuid)
    override fun apiUpdate(api: KoreLockApi, id: String, o: CredentialHolderWithGrants): CredentialHolderWithGrants =
      api.updateCredentialHolderWithGrants(id, o)
    override fun apiUpdateByExternalUuid(api: KoreLockApi, externalUuid: String, o: CredentialHolderWithGrants):CredentialHolderWithGrants  =
      api.updateCredentialHolderWithGrantsByExternalUuid(externalUuid, o)
    override fun cacheUpdate(cache: KoreLockApiCache, o: CredentialHolderWithGrants) {
      cache.updateCredentialHolderWithGrants(o)
    }
    override fun apiCreate(api: KoreLockApi, o: CredentialHolderWithGrants): CredentialHolderWithGrants =
      api.createCredentialHolderWithGrants(o)
    override fun cacheCreate(cache: KoreLockApiCache, o: CredentialHolderWithGrants) {
      cache.createCredentialHolderWithGrants(o)
    }
    override fun apiDelete(api: KoreLockApi, id: String) {
      api.deleteCredentialHolderWithGrants(id)
    }
    override fun apiDeleteByExternalUuid(api: KoreLockApi, externalUuid: String) {
      api.deleteCredentialHolderWithGrantsByExternalUuid(externalUuid)
    }
    override fun cacheDelete(cache: KoreLockApiCache, id: String) {
      cache.deleteCredentialHolderWithGrants(id)
    }
    override fun cacheDeleteByExternalUuid(cache: KoreLockApiCache, externalUuid: String) {
      cache.deleteCredentialHolderWithGrantsByExternalUuid(externalUuid)
    }
  }

  inner class SyncAdapter_Location : SyncAdapter<Location>(
    apiClass = Location::class.java,
  ) {
    /**
     * The !! throws for a Location without an id.
     */
    override fun getId(o: Location): String =
      o.id!!
    override fun getExternalUuid(o: Location): String? =
      o.externalUuid
    /**
     * Owner 0 with the Location source, matching toExternalUuid_Location.
     */
    override fun toSyntheticUuid(sourceUnid: Int): String? =
      toSyntheticUuid(
        owner = 0,
        sourceUnid = sourceUnid,
        source = KoreLockUuidSource.LOCATION_FROM_Z9_SITE,
      )
    /**
     * Copies every Location field under the new id.
     */
    override fun createCopyWithId(id: String?, o: Location): Location =
      Location(
        id = id,
        externalUuid = o.externalUuid,
        name = o.name,
        address = o.address,
        timezone = o.timezone,
      )
    override fun cacheGet(cache: KoreLockApiCache, id: String): Location? =
      cache.getLocation(id)
    override fun cacheGetByExternalUuid(cache: KoreLockApiCache, externalUuid: String): Location? =
      cache.getLocationByExternalUuid(externalUuid)
    override fun cacheGetAll(cache: KoreLockApiCache): List<Location> =
      cache.getAllLocation()
    override fun apiGet(api: KoreLockApi, id: String): Location? =
      api.getLocation(id)
    override fun apiGetByExternalUuid(api: KoreLockApi, externalUuid: String): Location? =
      api.getLocationByExternalUuid(externalUuid)
    override fun apiUpdate(api: KoreLockApi, id: String, o: Location): Location =
      api.updateLocation(id, o)
    override fun apiUpdateByExternalUuid(api: KoreLockApi, externalUuid: String, o: Location): Location =
      api.updateLocationByExternalUuid(externalUuid, o)
    override fun cacheUpdate(cache: KoreLockApiCache, o: Location) {
      cache.updateLocation(o)
    }
    override fun apiCreate(api: KoreLockApi, o: Location): Location =
      api.createLocation(o)
    override fun cacheCreate(cache: KoreLockApiCache, o: Location) {
      cache.createLocation(o)
    }
    override fun apiDelete(api: KoreLockApi, id: String) {
      api.deleteLocation(id)
    }
    override fun apiDeleteByExternalUuid(api: KoreLockApi, externalUuid: String) {
      api.deleteLocationByExternalUuid(externalUuid)
    }
    override fun cacheDelete(cache: KoreLockApiCache, id: String) {
      cache.deleteLocation(id)
    }
    override fun cacheDeleteByExternalUuid(cache: KoreLockApiCache, externalUuid: String) {
      cache.deleteLocationByExternalUuid(externalUuid)
    }
  }

  inner class SyncAdapter_LockWithSettings : SyncAdapter<LockWithSettings>(
    apiClass = LockWithSettings::class.java,
  ) {
    /**
     * The lock id is the only key for locks.
     */
    override fun getId(o: LockWithSettings): String =
      o.lock.id!!
    /**
     * Locks have no external UUID, so executeSyncTaskElement finds them only by remoteTag.
     */
    override fun getExternalUuid(o: LockWithSettings): String? =
      null
    /**
     * Null means executeSyncTaskElement never takes the UUID branch for locks.
     */
    override fun toSyntheticUuid(sourceUnid: Int): String? =
      null
    /**
     * The copy keeps only id, name, locationId and serialNumber of the lock, while other Lock
     * fields take their constructor defaults. noRelevantChange compares these copies, so only
     * those fields and the settings count.
     */
    override fun createCopyWithId(id: String?, o: LockWithSettings): LockWithSettings =
      LockWithSettings(
        lock = Lock(
          id = id,
          name = o.lock.name,
          locationId = o.lock.locationId,
          serialNumber = o.lock.serialNumber,
        ),
        settings = o.settings,
      )
    override fun cacheGet(cache: KoreLockApiCache, id: String): LockWithSettings? =
      cache.getLockWithSettings(id)
    /**
     * The by-UUID forms all throw, since locks have no UUID.
     */
    override fun cacheGetByExternalUuid(cache: KoreLockApiCache, externalUuid: String): LockWithSettings? =
      throw UnsupportedOperationException("cacheGetByExternalUuid not supported for LockWithSettings")
    override fun cacheGetAll(cache: KoreLockApiCache): List<LockWithSettings> =
      cache.getAllLockWithSettings()
    override fun apiGet(api: KoreLockApi, id: String): LockWithSettings? =
      api.getLockWithSettings(id)
    override fun apiGetByExternalUuid(api: KoreLockApi, externalUuid: String): LockWithSettings? =
      throw UnsupportedOperationException("apiGetByExternalUuid not supported for LockWithSettings")
    override fun apiUpdate(api: KoreLockApi, id: String, o: LockWithSettings): LockWithSettings {
      // Only the name and location of the lock are sent on update
      val copyOfLock = Lock(
        name = o.lock.name,
        locationId = o.lock.locationId,
        serialNumber = null,
      )
      // The id goes as a separate argument and serialNumber is sent as null.
      val copyOfLockWithSettings = LockWithSettings(
        lock = copyOfLock,
        settings = o.settings,
      )
      // The reply replaces the cached copy through cacheUpdate.
      return api.updateLockWithSettings(id, copyOfLockWithSettings)
    }
    override fun apiUpdateByExternalUuid(api: KoreLockApi, externalUuid: String, o: LockWithSettings): LockWithSettings =
      throw UnsupportedOperationException("apiUpdateByExternalUuid not supported for LockWithSettings")
    override fun cacheUpdate(cache: KoreLockApiCache, o: LockWithSettings) {
      cache.updateLockWithSettings(o)
    }
    override fun apiCreate(api: KoreLockApi, o: LockWithSettings): LockWithSettings =
      api.createLockWithSettings(o)
    override fun cacheCreate(cache: KoreLockApiCache, o: LockWithSettings) {
      cache.createLockWithSettings(o)
    }
    override fun apiDelete(api: KoreLockApi, id: String) {
      api.deleteLockWithSettings(id)
    }
    override fun apiDeleteByExternalUuid(api: KoreLockApi, externalUuid: String) {
      throw UnsupportedOperationException("apiDeleteByExternalUuid not supported for LockWithSettings")
    }
    override fun cacheDelete(cache: KoreLockApiCache, id: String) {
      cache.deleteLockWithSettings(id)
    }
    override fun cacheDeleteByExternalUuid(cache: KoreLockApiCache, externalUuid: String) {
      throw UnsupportedOperationException("cacheDeleteByExternalUuid not supported for LockWithSettings")
    }
    /**
     * Compares the reduced copies, so a change only in a Lock field outside id, name, locationId
     * and serialNumber counts as no change.
     */
    override fun noRelevantChange(a: LockWithSettings, b: LockWithSettings): Boolean =
      (
        createCopyWithId(getId(a), a) ==
          createCopyWithId(getId(b), b)
      )
  }

    // Maps week schedules to the API and the cache.
    inner class SyncAdapter_WeekSchedule :
        SyncAdapter<WeekSchedule>(WeekSchedule::class.java) {
        /**
         * The !! throws for a week schedule without an id.
         */
        override fun getId(o: WeekSchedule) = o.id!!

        override fun getExternalUuid(o: WeekSchedule) = o.externalUuid

        /**
         * Owner 0 with the week-schedule source, matching toExternalUuid_WeekSchedule.
         */
        override fun toSyntheticUuid(sourceUnid: Int) =
            z9.drivers.korelock.toSyntheticUuid(
                0,
                sourceUnid,
                KoreLockUuidSource.WEEK_SCHEDULE_FROM_Z9_SCHED,
            )

        /**
         * Copies everything but the id, so noRelevantChange compares content with the cached id.
         */
        override fun createCopyWithId(
            id: String?,
            o: WeekSchedule,
        ) = WeekSchedule(id, o.externalUuid, o.name, o.intervals)

        override fun cacheGet(
            cache: KoreLockApiCache,
            id: String,
        ) = cache.getWeekSchedule(id)

        /**
         * Found by the UUID derived from the Sched unid, which is how executeSyncTaskElement
         * locates an existing week schedule.
         */
        override fun cacheGetByExternalUuid(
            cache: KoreLockApiCache,
            externalUuid: String,
        ) = cache.getWeekScheduleByExternalUuid(externalUuid)

        override fun cacheGetAll(cache: KoreLockApiCache) = cache.getAllWeekSchedule()

        override fun apiGet(
            api: KoreLockApi,
            id: String,
        ) = api.getWeekSchedule(id)

        override fun apiGetByExternalUuid(
            api: KoreLockApi,
            externalUuid: String,
        ) = api.getWeekScheduleByExternalUuid(externalUuid)

        override fun apiUpdate(
            api: KoreLockApi,
            id: String,
            o: WeekSchedule,
        ) = api.updateWeekSchedule(id, o)

        /**
         * Updates go by UUID when the Sched unid is known, the usual case for schedules.
         */
        override fun apiUpdateByExternalUuid(
            api: KoreLockApi,
            externalUuid: String,
            o: WeekSchedule,
        ) = api.updateWeekScheduleByExternalUuid(externalUuid, o)

        override fun cacheUpdate(
            cache: KoreLockApiCache,
            o: WeekSchedule,
        ) = cache.updateWeekSchedule(o)

        override fun apiCreate(
            api: KoreLockApi,
            o: WeekSchedule,
        ) = api.createWeekSchedule(o)

        override fun cacheCreate(
            cache: KoreLockApiCache,
            o: WeekSchedule,
        ) = cache.createWeekSchedule(o)

        override fun apiDelete(
            api: KoreLockApi,
            id: String,
        ) = api.deleteWeekSchedule(id)

        /**
         * Used by both selectiveDelete and the SCHED delete path when objUnid is known.
         */
        override fun apiDeleteByExternalUuid(
            api: KoreLockApi,
            externalUuid: String,
        ) = api.deleteWeekScheduleByExternalUuid(externalUuid)

        override fun cacheDelete(
            cache: KoreLockApiCache,
            id: String,
        ) = cache.deleteWeekSchedule(id)

        override fun cacheDeleteByExternalUuid(
            cache: KoreLockApiCache,
            externalUuid: String,
        ) = cache.deleteWeekScheduleByExternalUuid(externalUuid)
    }
}
