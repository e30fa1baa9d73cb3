package z9.drivers.korelock

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.endpoint
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.atomic.AtomicInteger
import z9.db.DbFacade
import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.korelock.api.KoreLockApi
import z9.drivers.korelock.api.om.EventType
import z9.drivers.korelock.api.om.WebHook
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.actions.DoorModeDevActionParams
import z9.om.dev.types.DoorModeStaticState
import z9.om.sched.Sched
import z9.om.sync.SyncObjType
import z9.tools.Z9HealthCheck
import z9.util.SSLUtil
import z9.xml.DoorRef
import z9.xml.SchedRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class KoreLockDriver : ApiSyncDriverBase<
    KoreLockApi,
    KoreLockApiCache,
    Domain2KoreLock,
    UnusedApiSyncSelectiveDeleteIterator,
    KoreLockPollEvtsIterator,
    KoreLockControllerStateExtension,
    >() {

    /** A plain HTTP client, used by the health check. */
    private val client: HttpClient = HttpClient(CIO) {
        engine {
            endpoint {
            }
        }
    }

    private val consecutiveApiHealthCheckFailures: AtomicInteger = AtomicInteger(0)

    private fun registerWebHook(controllerState: ControllerState) {
        if (logger.isDebugEnabled) {
            logger.debug("${controllerState.logPrefix}registerWebHook")
        }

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

        val controllerUuid = controllerState.controllerUuid ?: controllerState.controllerUnid.toString()
        @Suppress("SpellCheckingInspection")
        val callbackUrlQualified = "$callbackUrl/korelock/callback/$controllerUuid"

        var targetWebHook: WebHook? = null
        if (isRegisterWebHook) {
            val wildcardEvents = EventType.WEB_HOOKABALE_WILDCARD
            targetWebHook = WebHook(null, callbackUrlQualified, true, wildcardEvents)
        }

        val api = controllerState.api as KoreLockApi
        val idsToDelete = mutableSetOf<String>()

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

            if ((existingWebHook.url == targetWebHook.url)
                && (existingWebHook.enabled == targetWebHook.enabled)
                && (existingWebHook.subscribedEvents.toSet() == targetWebHook.subscribedEvents.toSet())
            ) {
                if (logger.isDebugEnabled) {
                    logger.debug("${controllerState.logPrefix}registerWebHook:  existingWebHook matches targetWebHook: $existingWebHook")
                }
                return
            } else {
                logger.info("${controllerState.logPrefix}registerWebHook:  existingWebHook does not match targetWebHook, will delete existingWebHook: $existingWebHook")
                logger.info("${controllerState.logPrefix}registerWebHook:  existingWebHook: $existingWebHook")
                logger.info("${controllerState.logPrefix}registerWebHook:  targetWebHook: $targetWebHook")
                idsToDelete.add(existingWebHook.id!!)
            }
        }

        for (idToDelete in idsToDelete) {
            logger.info("${controllerState.logPrefix}registerWebHook: deleting existingWebHook: $idToDelete")
            api.deleteWebHook(idToDelete)
        }

        if (targetWebHook != null) {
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
            val updatedWebHooks = api.getAllWebHook()
            logger.info("${controllerState.logPrefix}registerWebHook: updatedWebHooks=${updatedWebHooks.size}")
            for (updatedWebHook in updatedWebHooks) {
                logger.info("${controllerState.logPrefix}registerWebHook:  updatedWebHook: $updatedWebHook")
            }
        }
    }

    override fun healthCheck() {
        val url = "https://api.korelock.com"
        val accept = 404
        if (logger.isTraceEnabled) {
            logger.trace("healthCheck")
        }

        val superFuture: CompletableFuture<Void> = CompletableFuture.runAsync {
            super.healthCheck()
        }

        val httpFuture: CompletableFuture<Void> = CompletableFuture.runAsync {
            try {
                Z9HealthCheck.healthCheck(client, url, accept)
                if (logger.isTraceEnabled) {
                    logger.trace("Z9HealthCheck passed for $url")
                }
                consecutiveApiHealthCheckFailures.set(0)
            } catch (e: Exception) {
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
            CompletableFuture.allOf(superFuture, httpFuture).join()
        } catch (e: CompletionException) {
            throw e.cause ?: e
        }
    }

    /**
     * HTTP client that trusts all SSL certificates.
     */
    private fun clientTrustAllCerts(): HttpClient = HttpClient(CIO) {
        engine {
            endpoint {
            }
            https {
                trustManager = SSLUtil.createTrustAllCertsTrustManager()
            }
        }
    }

    internal inner class CascadeSchedSyncRunnable(
        private val controllerUnid: Int,
        val schedUnid: Int,
    ) : Runnable {

        override fun run() {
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

            val session = dbFacade.openSessionNoCache()
            try {
                val sched = session.get(Sched::class.java, schedUnid) as Sched?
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

            if (credUnids.isNotEmpty()) {
                logger.info("${controllerState.logPrefix}CascadeSchedSyncRunnable: $schedRef invoking rewindObjVersionToForceSync with credUnids.size=${credUnids.size}")
                rewindObjVersionToForceSync(controllerState, SyncObjType.CRED, credUnids)
            }
            if (doorUnids.isNotEmpty()) {
                rewindObjVersionToForceSync(controllerState, SyncObjType.DEV, doorUnids)
            }
        }
    }

    internal inner class DoorModeChangeTask(
        private val controllerUnid: Int,
        private val doorRef: DoorRef,
        private val params: DoorModeDevActionParams,
    ) : Runnable {

        override fun run() {
            try {
                val controllerState: ControllerState = getOnlineControllerStateByUnid(controllerUnid)
                val api: KoreLockApi = controllerState.api as KoreLockApi
                val lockId: String = doorRef.externalId!!
                val staticState = params.doorMode.staticState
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

    internal inner class DoorMomentaryUnlockTask(
        private val controllerUnid: Int,
        private val doorRef: DoorRef,
    ) : Runnable {

        override fun run() {
            try {
                val controllerState: ControllerState = getOnlineControllerStateByUnid(controllerUnid)
                val api = controllerState.api as KoreLockApi
                val lockId = doorRef.externalId!!
                logger.info("${controllerState.logPrefix}DoorMomentaryUnlockTask: controllerUnid=$controllerUnid doorRef=$doorRef: unlocking")
                api.unlock(lockId)
            } catch (e: Exception) {
                // Failures are logged, not propagated
                logger.warn("DoorMomentaryUnlockTask: controllerUnid=$controllerUnid doorRef=$doorRef: $e", e)
            }
        }
    }

    data class ExecuteSyncTaskElementResult(
        var created: Boolean = false,
        var updated: Boolean = false,
        var deleted: Boolean = false,
    )
}
