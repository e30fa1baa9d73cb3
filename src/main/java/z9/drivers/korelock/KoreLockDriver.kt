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
    private val client: HttpClient = HttpClient(CIO) { clientConfig(this) }

    private val clientTrustAllCerts: HttpClient = HttpClient(CIO) { clientTrustAllCertsConfig(this) }

    private lateinit var oauthDriverHelper: OauthDriverHelper

    private val consecutiveApiHealthCheckFailures = AtomicInteger(0)

    val numExecutorThreads: Int
        get() = daemonGlobals.daemonConfig.koreLockDriverConfig.numExecutorThreads ?: 1

    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        super.run(daemonGlobals, threadGroup)

        val driverConfig = daemonGlobals.daemonConfig.koreLockDriverConfig

        val webAppPublicUrl: String?
        run {
            val tmp = daemonGlobals.daemonConfig.webAppConfig.publicUrl
            webAppPublicUrl = if (tmp != null && tmp.endsWith("/")) {
                tmp.substring(0, tmp.length - 1)
            } else {
                tmp
            }
        }
        val redirectUri = if (webAppPublicUrl == null) null else "$webAppPublicUrl/oauth-redirected-from-korelock.html"

        val useAuthorizationCode = driverConfig.useAuthorizationCode ?: true
        if (!useAuthorizationCode) {
            logger.warn("Using client credentials OAuth flow - this is a security risk unless the API client is restricted to only accessing resources for the intended KoreLock account.")
        }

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
    fun doConnect(controllerState: ControllerState) {
        val driverConfig = daemonGlobals.daemonConfig.koreLockDriverConfig

        if (controllerState.ext == null) {
            controllerState.ext = KoreLockControllerStateExtension()
        }
        val ext = controllerState.ext!! as KoreLockControllerStateExtension

        val baseUrl: String
        if (NullSafe.isNullOrBlank(controllerState.controllerAddress)) {
            baseUrl = driverConfig.apiUrl ?: "https://api.korelock.com"
        } else {
            val protocol = if (controllerState.controllerDisableEncryption) {
                "http"
            } else {
                "https"
            }
            val portStr = if (controllerState.controllerPort == null || controllerState.controllerPort == 0) {
                ""
            } else {
                ":${controllerState.controllerPort}"
            }
            baseUrl = "$protocol://${controllerState.controllerAddress}$portStr"
        }
        val controllerAuthenticationType = controllerState.controllerAuthenticationType ?: DevAuthenticationType.CLIENT_ID_SECRET

        val accessTokenFromDb: String?
        val refreshTokenFromDb: String?
        if (controllerAuthenticationType == DevAuthenticationType.OAUTH) {
            if (ext.accessTokenFromDb != null) {
                accessTokenFromDb = ext.accessTokenFromDb
                refreshTokenFromDb = ext.refreshTokenFromDb
                logger.info(controllerState.logPrefix + "accessTokenFromDb: using from memory cache: " + "********")
                logger.info(controllerState.logPrefix + "refreshTokenFromDb: using from memory cache: " + "********")
            } else {
                if (ext.loadTokensFromDb) {
                    ext.loadTokensFromDb = false

                    // Load credentials from database
                    var accessToken: String? = null
                    var refreshToken: String? = null
                    val session = dbFacade.openSessionNoCache()
                    try {
                        val controller = session.get(Controller::class.java, controllerState.controllerUnid)
                        if (controller == null) {
                            logger.warn(controllerState.logPrefix + "Controller not in database")
                            return
                        } else {
                            controller.controllerConfig.encryptionKeyRef?.let { encryptedAccessToken ->
                                dbFacade.loadEncryptionKey(session, encryptedAccessToken)?.let { encryptionKey ->
                                    accessToken = String(encryptionKey.bytes, Charsets.US_ASCII)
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

        val client2 = if (isHttpsLocalHost(baseUrl)) {
            // Do not use security risk of clientTrustAllCerts unless connecting to local host.
            clientTrustAllCerts
        } else {
            client
        }
        val api = KoreLockApi(client2, baseUrl, controllerState.logPrefix)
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
            api.setAccessTokenAndRefreshToken(accessTokenFromDb, refreshTokenFromDb)
            try {
                api.refreshToken(
                    authenticationCredentials.clientId,
                    authenticationCredentials.clientSecret,
                )
            } catch (e: KoreLockApiInvocationException) {
                val commOfflineReason = toCommOfflineReason(e.cause)
                if (commOfflineReason != null) {
                    throw CommOfflineReasonException(commOfflineReason, e)
                }
                throw e
            } catch (e: HttpStatusCodeException) {
                if (e.statusCode == 400 && controllerAuthenticationType == DevAuthenticationType.OAUTH) {
                    logger.info(controllerState.logPrefix + "authenticate: erasing accessToken and refreshToken on Controller (in memory only) due to authenticationType=OAUTH, statusCode=${e.statusCode}")
                    ext.accessTokenFromDb = null
                    ext.refreshTokenFromDb = null
                    logger.info(controllerState.logPrefix + "authenticate: statusCode=${e.statusCode}, rethrowing as CommOfflineReasonException")
                    throw CommOfflineReasonException(CommOfflineReason.AUTHENTICATION, e)
                } else {
                    val commOfflineReason = toCommOfflineReason(e.cause)
                    if (commOfflineReason != null) {
                        throw CommOfflineReasonException(commOfflineReason, e)
                    }
                    throw e
                }
            }
        } else {
            if (controllerState.connectionAttempts == 0) {
                logger.info(controllerState.logPrefix + "Connecting to $baseUrl")
                if (logger.isTraceEnabled) {
                    logger.trace(controllerState.logPrefix + " clientId=${authenticationCredentials.clientId}")
                }
            }
            try {
                // Log which OAuth flow is being used
                if (logger.isDebugEnabled) {
                    val oauthFlow = if (authenticationCredentials.authorizationCode != null) "authorization_code" else "client_credentials"
                    logger.debug(controllerState.logPrefix + "authenticate: Using OAuth flow type: $oauthFlow")
                    if (authenticationCredentials.authorizationCode != null) {
                        logger.debug(controllerState.logPrefix + "authenticate: Authorization code flow - will authenticate with user-specific access token")
                    } else {
                        logger.debug(controllerState.logPrefix + "authenticate: Client credentials flow - will authenticate with client-level access token (CAUTION: may access broader scope than intended)")
                    }
                }

                api.authenticate(
                    authenticationCredentials.clientId,
                    authenticationCredentials.clientSecret,
                    authenticationCredentials.authorizationCode,
                    authenticationCredentials.redirectUri,
                )
            } catch (e: KoreLockApiInvocationException) {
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
                if (e.statusCode == 400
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
                    val commOfflineReason = toCommOfflineReason(e.cause)
                    if (commOfflineReason != null) {
                        throw CommOfflineReasonException(commOfflineReason, e)
                    }
                    throw e
                }
            }
        }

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
        if (controllerState.connectionAttempts == 0) {
            logger.info(controllerState.logPrefix + "Connected.")
        }

        controllerState.api = api
        controllerState.domain2api = Domain2KoreLock(controllerState.defaultTimeZone, controllerState.logPrefix)
    }

    private fun isHttpsLocalHost(url: String): Boolean {
        return try {
            val uri = URI(url)
            uri.scheme == "https" && "localhost".equals(uri.host, ignoreCase = true)
        } catch (e: URISyntaxException) {
            false
        }
    }
}
