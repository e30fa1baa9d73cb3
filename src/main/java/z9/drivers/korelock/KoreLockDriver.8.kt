package z9.drivers.korelock

import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.korelock.api.KoreLockApi
import z9.drivers.sync.SyncUpdateSpec
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Site
import z9.om.dev.Dev
import z9.om.dev.types.Door
import z9.om.sync.SyncObjType
import z9.xml.DoorRef
import z9.xml.SiteRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class KoreLockDriver :
    ApiSyncDriverBase<KoreLockApi, KoreLockApiCache, Domain2KoreLock, UnusedApiSyncSelectiveDeleteIterator, KoreLockPollEvtsIterator, KoreLockControllerStateExtension>() {

    override fun postExecuteSyncTaskElements(
        controllerState: ControllerState,
        taskElements: List<ApiSyncTaskElement>
    ) {
        var cache: KoreLockApiCache = controllerState.cache!!
        var correlationCache: CorrelationCache = cache.getCorrelationCache()
        for (taskElement in taskElements) {
            if (taskElement.syncObjType == SyncObjType.SCHED) {
                if (taskElement.apiUpdate != null) {
                    if (!correlationCache.getSchedMap().containsKey(taskElement.objUnid)) {

                        // map the Sched to the remote schedule created for it
                        var syncUpdateSpec: SyncUpdateSpec? = taskElement.getSyncUpdateSpec()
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

                run {
                    // automatically join ActionSchedule with Sched
                    if (!correlationCache.getActionScheduleMap().containsKey(taskElement.objUnid)) {
                        val x: String = toSyntheticUuid(
                            0,
                            taskElement.objUnid, KoreLockUuidSource.ACTION_SCHEDULE_FROM_Z9_SCHED
                        )
                        val found = controllerState.getCache()!!.getActionScheduleByExternalUuid(x)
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
                run {
                    // automatically join AutoLockSchedule Normal with Sched
                    if (!correlationCache.getAutoLockScheduleMap_Normal().containsKey(taskElement.objUnid)) {
                        val x: String = toSyntheticUuid(
                            1,
                            taskElement.objUnid, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED
                        )
                        val found = controllerState.getCache()!!.getAutoLockScheduleByExternalUuid(x)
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
                run {
                    // automatically join AutoLockSchedule Inverted with Sched
                    if (!correlationCache.getAutoLockScheduleMap_Inverted().containsKey(taskElement.objUnid)) {
                        val x: String = toSyntheticUuid(
                            2,
                            taskElement.objUnid, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED
                        )
                        val found = controllerState.getCache()!!.getAutoLockScheduleByExternalUuid(x)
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
                    if (taskElement.apiDelete != null) {
                        if (correlationCache.getSchedMap().containsKey(taskElement.objUnid)) {
                            if (logger.isDebugEnabled) {
                                logger.debug(
                                    controllerState.getLogPrefix() +
                                            "postExecuteSyncTaskElements: updating CorrelationCache to remove Sched unid=" + taskElement.objUnid
                                )
                            }
                            correlationCache.getSchedMap().remove(Integer.valueOf(taskElement.objUnid))
                        } else {
                            logger.info(
                                controllerState.getLogPrefix() +
                                        "postExecuteSyncTaskElements: CorrelationCache already does not contain Sched unid=" + taskElement.objUnid
                            )
                        }


                        correlationCache.getActionScheduleMap().remove(Integer.valueOf(taskElement.objUnid))
                        correlationCache.getAutoLockScheduleMap_Normal().remove(Integer.valueOf(taskElement.objUnid))
                        correlationCache.getAutoLockScheduleMap_Inverted().remove(Integer.valueOf(taskElement.objUnid))
                    }
                }
            }
        }

        var session: Session = dbFacade.openSessionNoCache()
        try {
            // set the externalId field (remoteTag) in the synced Doors and Sites
            for (taskElement in taskElements) {
                if (taskElement.syncObjType == SyncObjType.DEV) {
                    var syncUpdateSpec: SyncUpdateSpec? = taskElement.getSyncUpdateSpec()
                    var remoteTag: String? = syncUpdateSpec?.remoteTag
                    if (taskElement.apiUpdate != null && taskElement.getObj() != null) {
                        if (taskElement.getObj() is Dev) {
                            var door: Door = ObjectModel.proxySafeCast(taskElement.getObj(), Door::class.java)
                            if (door.getExternalId() == null) {
                                if (remoteTag != null) {
                                    DbFacade.beginTransactionIfNotActive(session)
                                    var door2: Door? = session.get(Door::class.java, door.getUnid()) as Door?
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
                    if (taskElement.syncObjType == SyncObjType.SITE) {
                        var syncUpdateSpec: SyncUpdateSpec? = taskElement.getSyncUpdateSpec()
                        var remoteTag: String? = syncUpdateSpec?.remoteTag
                        if (taskElement.apiUpdate != null && taskElement.getObj() != null) {
                            if (taskElement.getObj() is Site) {
                                var site: Site = taskElement.getObj() as Site
                                if (site.getExternalId() == null) {
                                    if (remoteTag != null) {
                                        DbFacade.beginTransactionIfNotActive(session)
                                        var site2: Site? = session.get(Site::class.java, site.getUnid()) as Site?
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
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            DbFacade.closeSession(logger, session)
        }
    }

    override fun periodicSync(controllerState: ControllerState) {
        if (logger.isTraceEnabled) {
            logger.trace(controllerState.getLogPrefix() + "periodicSync")
        }

        this.importRemoteLocksAndSites(controllerState)
    }

}
