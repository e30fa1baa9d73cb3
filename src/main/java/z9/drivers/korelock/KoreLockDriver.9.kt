package z9.drivers.korelock

import org.joda.time.DateTime
import z9.db.DbFacade
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.BatteryStateDelta
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.CookedValueDelta
import z9.db.devstatedelta.DataDelta
import z9.db.devstatedelta.RawValueDelta
import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.korelock.api.KoreLockApi
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevType
import z9.om.dev.state.ActivityState
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Door
import z9.util.NullSafe
import z9.xml.AccountRef
import z9.xml.DevRef
import z9.xml.DoorRef

@NoObfuscate(NoObfuscateReason.REFLECTION)
class KoreLockDriver(
    private val dbFacade: DbFacade
) : ApiSyncDriverBase<KoreLockApi, KoreLockApiCache, Domain2KoreLock, UnusedApiSyncSelectiveDeleteIterator, KoreLockPollEvtsIterator, KoreLockControllerStateExtension>() {

    // Reconciles the cached locks with those reported by the API (triggering a sync when they
    // differ), then writes each lock's current state to its local Door.
    override fun pollDevState(controllerState: ControllerState) {
        val logPrefix = controllerState.logPrefix

        val api = controllerState.api!! as KoreLockApi
        val cache = controllerState.cache!! as KoreLockApiCache
        val batteryStateTrackerByDoorUnid = (controllerState.ext!! as KoreLockControllerStateExtension).batteryStateTrackerByDoorUnid

        if (logger.isTraceEnabled) logger.trace("${logPrefix}pollDevState")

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

        val idsToAdd = idsFromApi - idsFromCache
        val idsToRemove = idsFromCache - idsFromApi

        if (idsToAdd.isNotEmpty() || idsToRemove.isNotEmpty()) {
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
                cache.deleteLockWithSettings(it)
                logger.info("${logPrefix}pollDevState: deleted LockWithSettings from cache, for id=$it")
            }

            executor.submit(
                controllerState.controllerUnid!!, logPrefix,
                PeriodicSyncTask(controllerState.controllerUnid!!)
            )
        }

        val session = dbFacade.openSessionNoCache()
        try {
            DbFacade.beginTransactionIfNotActive(session)

            for (it in all) {
                try {
                    val ext = it.id!!
                    val dev = DbFacade.findDevByExternalId(session, ext)
                    val door = if (dev?.devType == DevType.DOOR && dev.devPlatform.isKoreLockPlatform())
                        ObjectModel.proxySafeCast(dev, Door::class.java)
                    else
                        null
                    if (door == null) {
                        if (logger.isDebugEnabled) {
                            logger.debug("${logPrefix}pollDevState: no local Door found for id=${it.id}")
                        }
                        continue
                    }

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
                    val batteryVoltage = batteryVoltageInt?.let { batteryVoltageInt / 100.0 }
                    val batteryVoltageStr = batteryVoltage?.let { "$it V" }
                    val batteryLevel = it.powerLevel?.toDouble()
                    val serialNumber = it.serialNumber
                    val commState = if (it.alive ?: false)
                        CommState.ONLINE
                    else
                        CommState.OFFLINE
                    val macAddress = it.macAddress
                    val doorUnlocked = when (it.state) {
                        "locked" -> ActivityState.INACTIVE
                        "unlocked" -> ActivityState.ACTIVE
                        else -> null
                    }
                    val signalQualityRaw = it.wifiLevel?.toDouble()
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
                    val lastComm = it.connectedAt?.let { DateTime(it).toString(ObjectModel.ISO_DATE_FORMAT) }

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
                    if (isCommonException(e)) {
                        logger.info("${logPrefix}pollDevState: $e")
                    } else {
                        logger.warn("${logPrefix}pollDevState: $e", e)
                    }
                }
            }

            DbFacade.flushAndCommit(session)
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

}
