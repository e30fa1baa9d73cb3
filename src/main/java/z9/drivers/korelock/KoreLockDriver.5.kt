package z9.drivers.korelock

import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.korelock.api.KoreLockApi
import z9.drivers.korelock.api.om.ActionSchedule
import z9.drivers.korelock.api.om.ActionScheduleForDays
import z9.drivers.korelock.api.om.AutoLockSchedule
import z9.drivers.korelock.api.om.AutoLockScheduleForDays
import z9.drivers.korelock.api.om.AutoLockSchedulePair
import z9.drivers.korelock.api.om.CredentialHolder
import z9.drivers.korelock.api.om.CredentialHolderWithGrants
import z9.drivers.korelock.api.om.Location
import z9.drivers.korelock.api.om.WeekSchedule
import z9.drivers.korelock.api.om.WeekScheduleIntervals
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Site
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivType
import z9.om.dev.Dev
import z9.om.dev.DevType
import z9.om.dev.types.Door
import z9.om.sched.Sched
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement
import z9.util.NullSafe
import z9.xml.CredRef
import z9.xml.DoorAccessPrivRef
import z9.xml.DoorRef
import z9.xml.SchedRef
import z9.xml.SiteRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class KoreLockDriver : ApiSyncDriverBase<
        KoreLockApi,
        KoreLockApiCache,
        Domain2KoreLock,
        UnusedApiSyncSelectiveDeleteIterator,
        KoreLockPollEvtsIterator,
        KoreLockControllerStateExtension>() {

    private fun initBatteryStateTrackers(controllerState: ApiSyncDriverBase.ControllerState) {
        val ext = controllerState.ext!!
        ext.batteryStateTrackerByDoorUnid.clear()
        val session = dbFacade.openSessionNoCache()
        try {
            val cache = controllerState.cache!!
            for (lockWithSettings in cache.allLockWithSettings) {
                val lock = lockWithSettings.lock
                val door = DbFacade.findByExternalId(session, Door::class.java, lock.id!!) as Door?
                if (door == null) {
                    logger.warn(controllerState.logPrefix + "initBatteryStateTrackers: no local Door found for id=" + lock.id)
                    continue
                }
                val batteryStateTracker = BatteryStateTracker(DoorRef(door), controllerState.logPrefix)
                batteryStateTracker.init(session!!)
                batteryStateTracker.report(dbFacade, session)
                ext.batteryStateTrackerByDoorUnid.put(door.unid, batteryStateTracker)
            }
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    override fun domain2ApiDelete(controllerState: ApiSyncDriverBase.ControllerState,
                                  taskElement: ApiSyncTaskElement,
                                  session: Session) {
        if (taskElement.syncObjType === SyncObjType.HOL
                || taskElement.syncObjType === SyncObjType.HOLCAL
                || taskElement.syncObjType === SyncObjType.HOL_TYPE) {
            domain2ApiUpdateOrDelete_HOL(controllerState, taskElement, session)
        } else {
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

            val apiDelete: Any? = when (taskElement.syncObjType) {
                SyncObjType.SITE -> Location(
                        taskElement.syncStateElement.remoteTag,
                        toExternalUuid_Location(taskElement.syncStateElement),
                        "", "", "")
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
                SyncObjType.DEV -> {
                    logger.info(controllerState.logPrefix
                            + "domain2ApiDelete: suppressing deletion of remote Lock for remoteTag="
                            + taskElement.syncStateElement.remoteTag)
                    null
                }
                SyncObjType.CRED -> CredentialHolderWithGrants(
                        CredentialHolder(
                                taskElement.syncStateElement.remoteTag,
                                toExternalUuid_CredentialHolder(taskElement.syncStateElement),
                                "", null, null, null))
                else -> null
            }
            taskElement.apiDelete = apiDelete
            if (taskElement.apiDelete == null) {
                logger.info(controllerState.logPrefix + "domain2ApiDelete: apiDelete is null for " + taskElement.syncObjType)
            }
        }
    }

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
        return toSyntheticUuid(0, syncStateElement.objUnid!!, KoreLockUuidSource.WEEK_SCHEDULE_FROM_Z9_SCHED)
    }

    private fun toExternalUuid_ActionSchedule(syncStateElement: SyncStateElement): String? {
        val objUnid = syncStateElement.objUnid
        if (objUnid == null) {
            logger.warn("toExternalUuid_ActionSchedule: no objUnid for SyncStateElement with remoteTag="
                    + syncStateElement.remoteTag)
            return null
        }
        return toSyntheticUuid(0, objUnid, KoreLockUuidSource.ACTION_SCHEDULE_FROM_Z9_SCHED)
    }

    private fun toExternalUuid_AutoLockSchedulePair(syncStateElement: SyncStateElement): String? {
        val objUnid = syncStateElement.objUnid
        if (objUnid == null) {
            logger.warn("toExternalUuid_AutoLockSchedulePair: no objUnid for SyncStateElement with remoteTag="
                    + syncStateElement.remoteTag)
            return null
        }
        return toSyntheticUuid(0, objUnid, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED)
    }

    private fun toExternalUuid_AutoLockSchedulePair_Normal(syncStateElement: SyncStateElement): String? {
        val objUnid = syncStateElement.objUnid
        if (objUnid == null) {
            logger.warn("toExternalUuid_AutoLockSchedulePair_Normal: no objUnid for SyncStateElement with remoteTag="
                    + syncStateElement.remoteTag)
            return null
        }
        return toSyntheticUuid(1, objUnid, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED)
    }

    private fun toExternalUuid_AutoLockSchedulePair_Inverted(syncStateElement: SyncStateElement): String? {
        val objUnid = syncStateElement.objUnid
        if (objUnid == null) {
            logger.warn("toExternalUuid_AutoLockSchedulePair_Inverted: no objUnid for SyncStateElement with remoteTag="
                    + syncStateElement.remoteTag)
            return null
        }
        return toSyntheticUuid(2, objUnid, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED)
    }

    private fun toExternalUuid_CredentialHolder(syncStateElement: SyncStateElement): String? {
        val objUnid = syncStateElement.objUnid
        if (objUnid == null) {
            logger.warn("toExternalUuid_CredentialHolder: no objUnid for SyncStateElement with remoteTag="
                    + syncStateElement.remoteTag)
            return null
        }
        return toSyntheticUuid(0, syncStateElement.objUnid!!, KoreLockUuidSource.CRED_HOLDER_FROM_Z9_CRED)
    }

    override fun domain2ApiUpdate(controllerState: ApiSyncDriverBase.ControllerState,
            taskElement: ApiSyncTaskElement,
            session: Session) {
        if (taskElement.syncObjType === SyncObjType.HOL
                || taskElement.syncObjType === SyncObjType.HOLCAL
                || taskElement.syncObjType === SyncObjType.HOL_TYPE) {
            domain2ApiUpdateOrDelete_HOL(controllerState, taskElement, session)
        } else {
            val domain2KoreLockDelegate = controllerState.domain2api!!
            val cache = controllerState.cache!!

            var updateListJO: Any? = null
            var taskElementStr: String? = null
            when (taskElement.syncObjType) {
                SyncObjType.SITE -> {
                    val site = taskElement.obj as Site
                    val z9SiteRemoteTag = site.externalId
                    if (z9SiteRemoteTag != null && isUuidStr(z9SiteRemoteTag) && isKoreLockPlatform(site.devPlatform)) {
                        if (logger.isDebugEnabled) {
                            logger.debug(controllerState.logPrefix + "domain2ApiUpdate: " + taskElement.syncObjType + ": setting remoteTag from externalId=" + z9SiteRemoteTag
                                    + " from " + SiteRef(site))
                        }
                        taskElement.syncStateElement.remoteTag = z9SiteRemoteTag
                    }
                    val result = domain2KoreLockDelegate.toLocation(site)
                    taskElementStr = SiteRef(site).toString()
                    updateListJO = preProcessToAvoidBadRequest(controllerState, result, taskElementStr)
                }
                SyncObjType.SCHED -> {
                    val sched = taskElement.obj as Sched
                    val updateList = ArrayList<Any?>()
                    updateListJO = updateList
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
                    if (updateList.isEmpty()) {
                        logger.warn(controllerState.logPrefix + "domain2ApiUpdate: " + SchedRef(sched) + ": not able to convert to any type of schedule")
                        updateListJO = null
                    }
                }
                SyncObjType.DEV -> {
                    val dev = taskElement.obj as Dev
                    if (dev.devType !== DevType.DOOR) {
                        throw SkipDomainObjectException("DevType " + dev.devType)
                    }
                    val door = ObjectModel.proxySafeCast(dev, Door::class.java)
                    if (dev.externalId != null) {
                        if (logger.isDebugEnabled) {
                            logger.debug(controllerState.logPrefix + "domain2ApiUpdate: " + taskElement.syncObjType + ": setting remoteTag from Door.externalId=" + door.externalId)
                        }
                        taskElement.syncStateElement.remoteTag = door.externalId
                    }
                    val z9RelevantKoreLockCache = controllerState.cache!!.correlationCache
                    val result = domain2KoreLockDelegate.toLockWithSettings(door!!, z9RelevantKoreLockCache)
                    taskElementStr = DoorRef(door).toString()
                    updateListJO = preProcessToAvoidBadRequest(controllerState, result, taskElementStr)
                }
                SyncObjType.CRED -> {
                    val z9RelevantKoreLockCache = controllerState.cache!!.correlationCache
                    val result = domain2KoreLockDelegate.toCredentialHolderWithUnboundGrants(
                            taskElement.obj as Cred,
                            z9RelevantKoreLockCache.schedMap,
                            z9RelevantKoreLockCache.allHolTypes,
                            z9RelevantKoreLockCache.holTypesBitMaskMap)
                    taskElementStr = CredRef(taskElement.obj as Cred).toString()
                    updateListJO = preProcessToAvoidBadRequest(controllerState, result, taskElementStr)
                }
                SyncObjType.PRIV -> {
                    val priv = taskElement.obj as Priv
                    if (priv.privType === PrivType.DOOR) {
                        val doorAccessPriv = ObjectModel.proxySafeCast(priv, DoorAccessPriv::class.java)!!
                        val credUnids = credUnidsReferencedByPriv(doorAccessPriv)
                        if (logger.isDebugEnabled) {
                            logger.debug(controllerState.logPrefix + "domain2ApiUpdate: "
                                    + DoorAccessPrivRef(doorAccessPriv) + " -> credUnids.size: " + credUnids.size)
                        }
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

}
