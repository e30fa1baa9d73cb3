package z9.drivers.korelock

import java.net.HttpURLConnection
import kotlin.time.Duration.Companion.seconds
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.db.DbFacade
import z9.drivers.CommOfflineReasonException
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.OauthDriverHelper
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.korelock.api.KoreLockApi
import z9.drivers.korelock.api.KoreLockApiInvocationException
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.ObjPropertyAuto
import z9.om.dev.DevAuthenticationType
import z9.om.dev.state.CommOfflineReason
import z9.om.sched.Hol
import z9.om.sched.Sched
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement
import z9.webserver.HttpStatusCodeException
import z9.xml.SchedRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class KoreLockDriver : ApiSyncDriverBase<KoreLockApi, KoreLockApiCache, Domain2KoreLock, UnusedApiSyncSelectiveDeleteIterator, KoreLockPollEvtsIterator, KoreLockControllerStateExtension>() {
    private lateinit var oauthDriverHelper: OauthDriverHelper

    override fun doMaintainConnect(controllerState: ControllerState) {
        val api = controllerState.api!!
        val ext = controllerState.ext!!
        // No expiry time known, so there is nothing to maintain.
        val accessTokenExpiresAtMillis = api.accessTokenExpiresAtMillisWithSafetyMargin ?: return

        val now = System.currentTimeMillis()
        val reAuthenticateInAdvanceOfExpires = 10.seconds.inWholeMilliseconds.toInt()
        if (accessTokenExpiresAtMillis <= now + reAuthenticateInAdvanceOfExpires) {
            logger.info(controllerState.logPrefix + "doMaintainConnect: re-authenticating")

            val authenticationType = controllerState.controllerAuthenticationType ?: DevAuthenticationType.CLIENT_ID_SECRET
            val oauthAuthenticationCredentials = oauthDriverHelper.getOauthAuthenticationCredentials(
                controllerState.controllerUnid!!.toInt(),
                authenticationType,
                controllerState.controllerUsername,
                controllerState.controllerPassword,
                null,
                controllerState.logPrefix,
                controllerState.connectionAttempts == 0

            )

            if (authenticationType == DevAuthenticationType.OAUTH) {
                // Use OAuth refresh flow.

                try {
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
                oauthDriverHelper.saveAccessTokenAndRefreshToken(
                    controllerState.controllerUnid!!.toInt(),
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

    override fun doLoadCache(controllerState: ControllerState) {
        val cache = KoreLockApiCache(controllerState.logPrefix)
        val api = controllerState.api!!

        cache.load(api)

        controllerState.cache = cache

        if (logger.isDebugEnabled) {
            logger.debug(controllerState.logPrefix + "doLoadCache")
        }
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

        val taskElementsUpdate = mutableListOf<ApiSyncTaskElement>()
        val taskElementsDelete = mutableListOf<ApiSyncTaskElement>()

        val session: Session = dbFacade.openSessionNoCache()
        try {

            // #############################################################################################################
            // #                                              Generate Update Tasks                                        #
            // #############################################################################################################

            // ---------------------------------------------- HOL ------------------------------------------------------------------
            run {
                val taskElementCountBefore = taskElementsUpdate.size

                val taskElement = ApiSyncTaskElement(SyncStateElement(), SyncObjType.HOL, Hol::class.java, -1, null, null, null)
                domain2ApiUpdateOrDelete_HOL(controllerState, taskElement, session)
                taskElementsUpdate.add(taskElement)

                val taskElementCountFromHol = taskElementsUpdate.size - taskElementCountBefore
                if (logger.isDebugEnabled) {
                    logger.debug(controllerState.logPrefix + "doConnectSync: " + taskElementCountFromHol + " taskElementsUpdate added from Hol")
                }

            }

            // ---------------------------------------------- Sched ------------------------------------------------------------------
            run {
                val taskElementCountBefore = taskElementsUpdate.size

                val criteria = session.createCriteria(Sched::class.java)

                if (controllerState.accountRef != null) {
                    // Only process scheds belonging to the given account.
                    criteria.add(Restrictions.eq(ObjPropertyAuto.Sched.account.propertyName + "." + ObjPropertyAuto.Account.unid.propertyName, controllerState.accountRef!!.unid))
                }

                @Suppress("UNCHECKED_CAST")
                val listSched = criteria.list() as List<Sched>
                for (sched in listSched) {
                    val syncStateElement = controllerState.syncStateTracker.getPrimarySyncStateElement(session, sched) ?:
                    {
                        logger.info(controllerState.logPrefix + "doConnectSync: no SyncStateElement for " + SchedRef(sched))
                        SyncStateElement()
                    }.invoke()

                    val taskElement = ApiSyncTaskElement(
                        syncStateElement,
                        SyncObjType.SCHED,
                        Sched::class.java,
                        sched.unid!!.toInt(),
                        sched,
                        buildSyncUpdateSpecUpdate(buildLinkedSyncObjSubTypes(SyncObjType.SCHED), sched),
                        null
                    )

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
                logger.info(controllerState.logPrefix + "doConnectSync: selectiveDelete")
                val countBefore = taskElementsDelete.size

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
            DbFacade.closeSession(logger, session)
        }
        logger.info(controllerState.logPrefix + "doConnectSync: ${taskElementsDelete.size} taskElementsDelete ${taskElementsUpdate.size} taskElementsUpdate")

        // Perform the deletes first, then add the updates so they are performed last.
        val taskElements = taskElementsDelete + taskElementsUpdate

        executeSyncTasks(controllerState, taskElements)

        // After the sync operations, load the correlation cache.
        loadCorrelationCache(controllerState)

        // Import remote locks and sites from the API.
        importRemoteLocksAndSites(controllerState)

        // Initialize battery state trackers.
        initBatteryStateTrackers(controllerState)

        try
        {
            // Register for web hooks.
            registerWebHook(controllerState)
        }
        catch (e: Exception)
        {
            if (e.isCommonException())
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
        val session: Session = dbFacade.openSessionNoCache()
        try {
            val cache = controllerState.cache!! as KoreLockApiCache
            cache.correlationCache.load(cache, session, controllerState.syncStateTracker, controllerState.logPrefix, controllerState.accountRef?.unid)
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }
}
