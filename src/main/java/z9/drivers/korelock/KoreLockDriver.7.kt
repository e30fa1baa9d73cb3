package z9.drivers.korelock

import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.korelock.api.KoreLockApi
import z9.drivers.korelock.api.om.ActionSchedule
import z9.drivers.korelock.api.om.AutoLockSchedulePair
import z9.drivers.korelock.api.om.HolidaySchedule
import z9.drivers.korelock.api.om.WeekSchedule
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.sched.HolCal
import z9.om.sync.SyncObjType
import z9.webserver.HttpStatusCodeException

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class KoreLockDriver :
  ApiSyncDriverBase<
      KoreLockApi,
      KoreLockApiCache,
      Domain2KoreLock,
      UnusedApiSyncSelectiveDeleteIterator,
      KoreLockPollEvtsIterator,
      KoreLockControllerStateExtension,>() {

  private fun domain2ApiUpdateOrDelete_HOL(
      controllerState: ControllerState,
      taskElement: ApiSyncTaskElement,
      session: Session,
  ) {
    controllerState.nodeId
    var holCal = DbFacade.getSingletonHolCal(session, controllerState.accountRef)
    if (holCal == null) {
      holCal = HolCal()
    }
    val holTypes =
        if (controllerState.accountRef == null) {
          DbFacade.getAllHolTypesAsList(session)
        } else {
          DbFacade.getAllHolTypesForAccountAsList(session, controllerState.accountRef!!.unid)
        }
    with(controllerState.domain2api as Domain2KoreLock) {
      taskElement.apiUpdate = toHolidaySchedules(holCal, holTypes)
    }
  }

  override fun executeSyncTaskElement(controllerState: ControllerState, taskElement: ApiSyncTaskElement) {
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
    if (READ_ONLY) {
      logger.warn(controllerState.logPrefix + "executeSyncTaskElement: READ_ONLY")
      return
    }

    when (taskElement.syncObjType) {
      SyncObjType.SITE -> SyncAdapter_Location().executeSyncTaskElement(controllerState, taskElement)
      SyncObjType.SCHED -> {
        // Each schedule item is synced on its own; the first exception is rethrown only if every item failed.
        if (taskElement.apiUpdate != null) {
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

          if (schedSyncRunnableCreateNeedsUpdate) {
            getExecutor().submit(
                controllerState.controllerUnid, controllerState.logPrefix,
                CascadeSchedSyncRunnable(controllerState.controllerUnid!!, taskElement.objUnid))
          }

          if (exceptions.size == items.size) {
            throw exceptions[0]
          }
        } else if (taskElement.apiDelete != null) {
          val items = taskElement.apiDelete as List<*>

          if (logger.isTraceEnabled) {
            logger.trace(controllerState.logPrefix + "executeSyncTaskElement: SCHED: apiDelete: list of size ${items.size}")
          }

          val exceptions = mutableListOf<Throwable>()
          items.forEach { item ->
            try {
              when (item) {
                is WeekSchedule -> {
                  deleteGrantsReferencingWeekSchedule(controllerState, item)
                  SyncAdapter_WeekSchedule().executeSyncTaskElement(controllerState, taskElement)
                }

                is ActionSchedule -> {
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

          if (exceptions.size == items.size) {
            throw exceptions[0]
          }
        }
      }

      SyncObjType.DEV -> {
        // Remote Locks are never deleted; the delete is dropped before the adapter runs.
        if (taskElement.apiDelete != null) {
          logger.info(controllerState.logPrefix + "executeSyncTaskElement: suppressing deletion of remote Lock for ${taskElement.syncStateElement.remoteTag}")
          taskElement.apiDelete = null
        }
        SyncAdapter_LockWithSettings().executeSyncTaskElement(controllerState, taskElement)
      }

      SyncObjType.CRED -> {
        SyncAdapter_CredentialHolderWithGrants().executeSyncTaskElement(controllerState, taskElement)
      }

      SyncObjType.PRIV -> {
        executeSyncTaskElement_PRIV(controllerState, taskElement)
      }

      SyncObjType.HOL -> {
        executeSyncTaskElement_HOL(controllerState, taskElement)
      }

      SyncObjType.HOLCAL -> {
        executeSyncTaskElement_HOL(controllerState, taskElement)
      }

      SyncObjType.HOL_TYPE -> {
        executeSyncTaskElement_HOL(controllerState, taskElement)
      }

      else -> {
        ;
      }
    }
  }

  private fun executeSyncTaskElement_HOL(controllerState: ControllerState, taskElement: ApiSyncTaskElement) {
    val thingType = SyncObjType.HOL
    val controllerCache = controllerState.cache!! as KoreLockApiCache
    val funnel = controllerState.api!! as KoreLockApi

    if (taskElement.apiUpdate == null) {
      throw IllegalArgumentException("No apiUpdate")
    }

    with(taskElement.apiUpdate) {
      @Suppress("UNCHECKED_CAST")
      val apiUpdates = this as List<HolidaySchedule>
      val apiUpdatesByUuid =
          apiUpdates.associateBy { it.externalUuid!! }
              .toMap(HashMap())
      val apiCaches = controllerCache.allHolidaySchedule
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
          val tmpCached = HolidaySchedule(null, cached.externalUuid, cached.name, cached.intervals)
          if (it != tmpCached) {
            if (logger.isDebugEnabled) {
              logger.debug(controllerState.logPrefix + "executeSyncTaskElement_HOL: " + "changed:")
            }
            if (logger.isDebugEnabled) {
              logger.debug(controllerState.logPrefix + "executeSyncTaskElement_HOL: " + " cached=" + tmpCached)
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
              logger.trace(controllerState.logPrefix + "executeSyncTaskElement_HOL: " + " cached=" + tmpCached)
            }
            if (logger.isTraceEnabled) {
              logger.trace(controllerState.logPrefix + "executeSyncTaskElement_HOL: " + " update=" + it)
            }
          }

        }
      }

      create.forEach {
        val response = funnel.createHolidaySchedule(it)
        if (logger.isDebugEnabled) {
          logger.debug(controllerState.logPrefix +
              "executeSyncTaskElement (${thingType}): " + "created: " + response)
        }
        controllerCache.createHolidaySchedule(response)
      }
      update.forEach {
        val id = apiCachesByUuid[it.externalUuid]!!.id!!
        val response = funnel.updateHolidaySchedule(id, it)
        if (logger.isDebugEnabled) {
          logger.debug(controllerState.logPrefix +
              "executeSyncTaskElement (${thingType}): " + "updated: " + response)
        }
        controllerCache.updateHolidaySchedule(response)
      }

      delete.forEach {
        funnel.deleteHolidaySchedule(it.id!!)
        if (logger.isDebugEnabled) {
          logger.debug(controllerState.logPrefix +
              "executeSyncTaskElement (${thingType}): " + "deleted: " + it.id)
        }
        controllerCache.deleteHolidaySchedule(it.id!!)
      }
    }
  }

  private fun executeSyncTaskElement_PRIV(controllerState: ControllerState, taskElement: ApiSyncTaskElement) {
    @Suppress("UNCHECKED_CAST")
    val credUnids = taskElement.apiUpdate as Set<Int>
    logger.info(controllerState.logPrefix + "executeSyncTaskElement_PRIV invoking rewindObjVersionToForceSync with credUnids.size=${credUnids.size}")
    rewindObjVersionToForceSync(controllerState, SyncObjType.CRED, credUnids)
  }

}
