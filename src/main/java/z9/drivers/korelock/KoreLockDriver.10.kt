package z9.drivers.korelock

import java.util.WeakHashMap
import org.hibernate.Session
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.drivers.DriverBase
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.korelock.api.KoreLockApi
import z9.drivers.korelock.api.om.Event
import z9.drivers.korelock.api.om.ListResult
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.Dev
import z9.om.dev.DevType
import z9.om.dev.actions.DoorModeDevActionParams
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.util.Logging
import z9.util.NullSafe
import z9.xml.DoorRef

@NoObfuscate(NoObfuscateReason.REFLECTION)
class KoreLockDriver : ApiSyncDriverBase<KoreLockApi, KoreLockApiCache, Domain2KoreLock, UnusedApiSyncSelectiveDeleteIterator, KoreLockPollEvtsIterator, KoreLockControllerStateExtension?>(KoreLockApi::class.java, DomainExternalIdStrategy.ADHOC, Upgrade2_SyncChildDevices()) {
  override fun pollEvts(controllerState: ControllerState): Unit {
    val logPrefix: String? = controllerState.logPrefix
    val api: KoreLockApi = controllerState.api as KoreLockApi
    val cache: KoreLockApiCache = controllerState.cache as KoreLockApiCache
    val domain2api: Domain2KoreLock = controllerState.domain2api as Domain2KoreLock
    val ext: KoreLockControllerStateExtension? = controllerState.ext as KoreLockControllerStateExtension?
    val savedEventsCache: WeakHashMap<Event, Evt> = ext!!.savedEventsCache
    var pollEvtsIterator = controllerState.pollEvtsIterator as KoreLockPollEvtsIterator?
    if (pollEvtsIterator == null || !pollEvtsIterator.hasMore()) {
      controllerState.pollEvtsIterator = KoreLockPollEvtsIterator()
      pollEvtsIterator = controllerState.pollEvtsIterator as KoreLockPollEvtsIterator
      pollEvtsIterator.lockIds.addAll(cache.getAllLockWithSettings().map(transform = {
        it.lock.id!!
      }))
      pollEvtsIterator.lockIdsIterator = pollEvtsIterator.lockIds.iterator()
      pollEvtsIterator.page = 1
    }
    pollEvtsIterator = controllerState.pollEvtsIterator as KoreLockPollEvtsIterator
    val lockIdsIterator = pollEvtsIterator.lockIdsIterator!!
    // A page of Int.MAX_VALUE marks the current lock as finished
    var advanceToNextLock = false
    if (pollEvtsIterator.lockId == null || pollEvtsIterator.page == Int.MAX_VALUE) {
      advanceToNextLock = true
    } else {
      pollEvtsIterator.page++
    }
    if (advanceToNextLock) {
      if (!lockIdsIterator.hasNext()) {
        return
      }
      pollEvtsIterator.lockId = lockIdsIterator.next() as String
      pollEvtsIterator.page = 1
    }
    var lockId: String = pollEvtsIterator.lockId!!
    var page: Int = pollEvtsIterator.page
    if (logger.isTraceEnabled) {
      logger.trace(((((logPrefix + "pollEvts") + (" lockId=" + lockId)) + " page=") + page))
    }
    val savedEvents: MutableMap<Event, Evt> = mutableMapOf<Event, Evt>()
    val previouslySavedEvents: MutableMap<Event, Evt> = mutableMapOf<Event, Evt>()
    val batteryStateTrackersUpdated: MutableSet<BatteryStateTracker> = mutableSetOf<BatteryStateTracker>()
    var doorUnid: Int = 0
    val session: Session = dbFacade.openSessionNoCache()
    try {
      DbFacade.beginTransactionIfNotActive(session)
      val door: Door = try {
        domain2api.loadDoorByLockId(lockId, dbFacade, session, controllerState.controllerUnid!!, controllerState.accountRef)
      } catch (e: UnconvertableDomainObjectException) {
        if (logger.isDebugEnabled) {
          logger.debug(((logPrefix + "pollEvts: UnconvertableDomainObjectException loading Door matching lockId=") + lockId) + ": " + e)
        }
        pollEvtsIterator.page = Int.MAX_VALUE
        return
      }
      doorUnid = door.unid
      if (logger.isTraceEnabled) {
        logger.trace((logPrefix + "pollEvts: " + DoorRef(door)))
      }
      val perPage: Int = api.getMAX_PER_PAGE()
      var duplicateFound: Boolean = false
      val evtBuildersToSave: MutableList<EvtBuilder> = mutableListOf<EvtBuilder>()
      val evtBuildersToEvent: MutableMap<EvtBuilder, Event> = mutableMapOf<EvtBuilder, Event>()
      if (logger.isTraceEnabled) {
        logger.trace((((((((logPrefix + "pollEvts: ") + DoorRef(door)) + ": page=") + page) + " perPage=") + perPage)))
      }
      val events: ListResult = api.getPageEvent(lockId, page, perPage)
      synchronized(savedEventsCache, block = {
        for (e in events.items) {
          val savedEvt = savedEventsCache.get(e)
          if (savedEvt != null) {
            previouslySavedEvents.put(e, savedEvt)
          }
        }
      })
      val newEvents: List<Event> = events.items.filter(predicate = {
        !previouslySavedEvents.containsKey(it)
      })
      if (logger.isTraceEnabled) {
        logger.trace(((((((((((logPrefix + "pollEvts: ") + DoorRef(door)) + ": ") + "events: ") + events.items.size) + " items, ") + "newEvents: ") + newEvents.size) + ", ") + ("moreItems=" + events.metadata.hasMoreItems)))
      }
      outer@ for (event in newEvents) {
        if (logger.isTraceEnabled) {
          logger.trace(((((logPrefix + "pollEvts: ") + DoorRef(door)) + ":  ") + event))
        }
        inner@ for (primaryEvt in arrayOf<Boolean>(false, true)) {
          var evtBuilder: EvtBuilder? = null
          try {
            evtBuilder = domain2api.toEvtBuilder(event, primaryEvt, dbFacade, session, door, controllerState.controllerUnid!!, controllerState.accountRef)
          } catch (e: SkipDomainObjectException) {
            logger.info((logPrefix + "pollEvts: offending Event: " + event))
            logger.info((logPrefix + "pollEvts: toEvtBuilder: " + e))
            continue@inner
          } catch (e: UnconvertableDomainObjectException) {
            logger.warn((logPrefix + "pollEvts: offending Event: " + event))
            logger.warn((logPrefix + "pollEvts: toEvtBuilder: " + e))
            continue@inner
          }
          if (evtBuilder == null) {
            continue@inner
          }
          if ((evtBuilder.getEvt().getEvtAccountRef() == null) && (controllerState.accountRef != null)) {
            evtBuilder.evtAccountRef(controllerState.accountRef)
          }
          val duplicateOfEvt: Evt? = DbFacade.findDuplicateEvt(session, evtBuilder.evt)
          var isDuplicate: Boolean = false
          if (duplicateOfEvt != null) {
            if (logger.isTraceEnabled) {
              logger.trace((((controllerState.logPrefix + "GetNewLogsTask: duplicate Evt (skipping):  ") + Logging.evtToString(evtBuilder.evt))))
              logger.trace((((controllerState.logPrefix + "GetNewLogsTask: duplicate of existing Evt: ") + Logging.evtToString(duplicateOfEvt))))
            }
            isDuplicate = true
          } else {
            if (logger.isTraceEnabled) {
              logger.trace((((controllerState.logPrefix + "GetNewLogsTask: no duplicate found for Evt: ") + Logging.evtToString(evtBuilder.evt))))
            }
            isDuplicate = false
          }
          if (!isDuplicate) {
            if (logger.isDebugEnabled) {
              logger.debug((((logPrefix + "pollEvts: will save Evt: ") + Logging.evtToString(evtBuilder.evt))))
            }
            evtBuildersToSave.add(evtBuilder)
            evtBuildersToEvent.put(evtBuilder, event)
          } else {
            duplicateFound = true
            page = Int.MAX_VALUE
            pollEvtsIterator.page = page
            if (logger.isTraceEnabled) {
              logger.trace((logPrefix + "pollEvts: duplicateFound=true, advancing to next lock"))
            }
            break@outer
          }
        }
        if (duplicateFound && (page == Int.MAX_VALUE)) {
          break@outer
        }
      }
      if (events.metadata.hasMoreItems) {
        if (logger.isTraceEnabled) {
          logger.trace((((logPrefix + "pollEvts: ") + DoorRef(door)) + ": more items"))
        }
      } else {
        if (logger.isTraceEnabled) {
          logger.trace((((logPrefix + "pollEvts: ") + DoorRef(door)) + ": no more items"))
        }
        page = Int.MAX_VALUE
        pollEvtsIterator.page = page
      }
      for (i in evtBuildersToSave.indices.reversed()) {
        val evtBuilder = evtBuildersToSave.get(i)
        if (logger.isTraceEnabled) {
          logger.trace((logPrefix + "pollEvts: saving Evt: " + Logging.evtToString(evtBuilder.evt)))
        }
        val evt: Evt? = dbFacade.saveEvt(logPrefix, session, evtBuilder)
        if (evt != null) {
          val event = evtBuildersToEvent.get(evtBuilder)!!
          savedEvents.put(event, evt)
        }
      }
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
          logger.trace((logPrefix + "pollEvts: updating batteryStateTracker: " + batteryStateTracker))
        }
        batteryStateTracker.report(dbFacade, session)
      }
      if (DbFacade.transactionActive(session)) {
        DbFacade.flushAndCommit(session)
        synchronized(savedEventsCache, block = {
          for (it in savedEvents.entries) {
            savedEventsCache.put(it.key, it.value)
          }
        })
      }
    } catch (e: Exception) {
      controllerState.pollEvtsIterator = null
      return
    } finally {
      DbFacade.closeSession(logger, session)
    }
  }

  override protected fun doorMomentaryUnlock_singleDev(sessionHolder: SessionHolder, door: Door, doorMomentaryUnlockDevActionParams: DoorMomentaryUnlockDevActionParams?): Unit {
    require(doorServicedByThisDriver(door)) { "Door not serviced by this driver: ${DoorRef(door)}" }
    if (NullSafe.isNullOrBlank(door.externalId)) {
      throw Exception("No externalId: " + DoorRef(door))
    }
    executor.submit(door.physicalParent.unid, DriverBase.logPrefix(door.physicalParent), DoorMomentaryUnlockTask(door.physicalParent.unid!!, DoorRef(door)))
  }

  override protected fun doorModeChange(sessionHolder: SessionHolder, dev: Dev, params: DoorModeDevActionParams): Unit {
    require(((dev.devType == DevType.DOOR) ||
            (dev.devType == DevType.DEV_GROUP) ||
            (dev.devType == DevType.IO_CONTROLLER) ||
            (dev.devType == DevType.NODE_DEV))) { "${dev.devType}" }
    val doors: Set<Door> = DbFacade.getDevOrMembers(dev, DevType.DOOR) as Set<Door>
    for (door in doors) {
      if (!door.enabled) { continue }
      if (!doorServicedByThisDriver(door)) { continue }
      doorModeChange_singleDev(sessionHolder, door, params)
    }
  }

  fun doorModeChange_singleDev(sessionHolder: SessionHolder, door: Door, params: DoorModeDevActionParams): Unit {
    require(doorServicedByThisDriver(door)) { "Door not serviced by this driver: ${DoorRef(door)}" }
    if (NullSafe.isNullOrBlank(door.externalId)) {
      throw Exception("No externalId: " + DoorRef(door))
    }
    executor.submit(door.physicalParent.unid, DriverBase.logPrefix(door.physicalParent), DoorModeChangeTask(door.physicalParent.unid!!, DoorRef(door), params))
  }



}
