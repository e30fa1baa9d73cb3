package z9.drivers.korelock

import java.util.Date
import org.hibernate.criterion.Restrictions
import z9.db.DbFacade
import z9.db.commondata.CommonDoorModes
import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.korelock.api.KoreLockApi
import z9.drivers.korelock.api.om.Location
import z9.drivers.korelock.api.om.LockWithSettings
import z9.drivers.korelock.om.KoreLockDoorDevModConfig
import z9.drivers.korelock.om.KoreLockNfc
import z9.drivers.korelock.om.KoreLockWakeWifi
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.ObjPropertyAuto
import z9.om.Site
import z9.om.dev.DevMod
import z9.om.dev.DevType
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.loc.StreetAddr
import z9.om.sync.SyncObjType
import z9.util.Logging
import z9.validation.HeadlessValidationMgr
import z9.xml.AccountRef
import z9.xml.DoorRef
import z9.xml.SiteRef

private val logger = Logging.getLogger(KoreLockDriver::class.java)

/**
 * [KoreLockApi] sync-driver.
 *
 * - [Site.externalId] is the [Location.id]
 * - [Door.externalId] is the KoreLock lock id
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class KoreLockDriver(
	rate: RateType,
	rateMs: Int,
	private val logPrefix: String = KoreLockDriver::class.java.simpleName
) : ApiSyncDriverBase<KoreLockApi, KoreLockApiCache, Domain2KoreLock, UnusedApiSyncSelectiveDeleteIterator, KoreLockPollEvtsIterator, KoreLockControllerStateExtension>(
	rate, rateMs, logPrefix
) {

	private val MIN_STRIKE_TIME_SECS = 5
	private val MAX_STRIKE_TIME_SECS = 1800
	private val MIN_ALARM_TRIGGER_TIME_SECS = 20
	private val MAX_ALARM_TRIGGER_TIME_SECS = 120

	private fun importRemoteLocksAndSites(controllerState: ControllerState) {
		if (controllerState.removed) {
			if (logger.isDebugEnabled) {
				logger.debug(controllerState.logPrefix + "importRemoteLocksAndSites: controller removed, skipping")
			}
			return
		}
		if (logger.isDebugEnabled()) {
			logger.debug(controllerState.logPrefix + "importRemoteLocksAndSites")
		}
		HeadlessValidationMgr.setHeadless(true)
		val cache = controllerState.cache as KoreLockApiCache
		val domain2Api = controllerState.domain2api as Domain2KoreLock
		val locationsNeeded: MutableSet<Location> = LinkedHashSet()
		val locksWithSettingsNeeded: MutableList<LockWithSettings> = ArrayList()
		val locationIdToSite: MutableMap<String, Site?> = HashMap()

		// Match remote locks to local Doors, and find or link local Sites for locks that need a new Door
		val allLockWithSettings = cache.getAllLockWithSettings()
		if (logger.isDebugEnabled()) {
			logger.debug(controllerState.logPrefix + "importRemoteLocksAndSites: " + allLockWithSettings.size + " LockWithSettings in cache")
		}
		for (lockWithSettings in allLockWithSettings) {
			val lock = lockWithSettings.lock
			val session = dbFacade.openSessionNoCache()
			var loggable: Any? = null
			try {
				val localDoor =
					DbFacade.findByExternalId<Door>(session, Door::class.java, lock.id!!)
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
						continue
					}
					val locationId = location.id!!
					locksWithSettingsNeeded.add(lockWithSettings)
					var localSite = DbFacade.findByExternalId<Site>(session, Site::class.java, locationId)
					if (localSite == null) {
						// Check if we synced it before
						val syncStateElement = controllerState.syncStateTracker.getSyncStateElement_MatchingRemoteTag(
							session, SyncObjType.SITE, locationId
						)
						if (syncStateElement != null) {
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
						if (controllerState.accountRef != null) {
							criteria.add(
								Restrictions.eq(
									ObjPropertyAuto.Site.account.propertyName + "." + ObjPropertyAuto.Account.unid.propertyName,
									controllerState.accountRef!!.unid
								)
							)
						}
						criteria.add(Restrictions.`in`(ObjPropertyAuto.Site.devPlatform.propertyName, ALL_KORELOCK_PLATFORMS))
						criteria.add(Restrictions.isNull(ObjPropertyAuto.Site.externalId.propertyName))
						criteria.add(Restrictions.eq(ObjPropertyAuto.Site.name.propertyName, location.name))
						val matchedByName = criteria.list() as List<Site>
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
					if (localSite != null && localSite.externalId == null) {
						loggable = localSite
						DbFacade.beginTransactionIfNotActive(session)
						localSite.externalId = locationId
						session.update(localSite)
						logger.info(controllerState.logPrefix + "importRemoteLocksAndSites: update " + SiteRef(localSite) + " to set externalId")
					}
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
					var localDoorUpdated = false
					val expectedDevMod = domain2Api.modelCodeToDevMod(lock.modelCode)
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
					if (localDoorUpdated) {
						logger.info(controllerState.logPrefix + "importRemoteLocksAndSites: updating local " + DoorRef(localDoor) + " with id=" + lock.id)
						DbFacade.beginTransactionIfNotActive(session)
						session.update(localDoor)
					}
				}
				DbFacade.flushAndCommitIfTransactionActive(session)
			} catch (e: Exception) {
				logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: " + Logging.toRefString(loggable) + ": " + e)
			} finally {
				dbFacade.closeSession(session)
			}
		}

		// Save new Sites
		for (location in locationsNeeded) {
			val session = dbFacade.openSessionNoCache()
			var loggable: Any? = null
			try {
				val site = Site()
				site.created = Date()
				site.lastModified = site.created
				loggable = site
				site.devPlatform = controllerState.controllerDevPlatform
				site.name = location.name
				site.externalId = location.id
				val address = location.address
				if (address != null) {
					site.streetAddr = StreetAddr()
					site.streetAddr.line1 = address
				}
				site.timeZone = location.timezone
				if (controllerState.accountRef != null) {
					site.account = session.get(Account::class.java, controllerState.accountRef!!.unid)
				}
				DbFacade.beginTransactionIfNotActive(session)
				session.save(site)
				logger.info(controllerState.logPrefix + "importRemoteLocksAndSites: saved: " + SiteRef(site))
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
			val session = dbFacade.openSessionNoCache()
			var loggable: Any? = null
			try {
				val lock = lockWithSettings.lock
				val settings = lockWithSettings.settings
				logger.info(controllerState.logPrefix + "importRemoteLocksAndSites: building new Door object for: " + lock)
				val parentController = session.get(Controller::class.java, controllerState.controllerUnid)
				if (parentController == null) {
					logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: Controller not in database, cannot create door")
					continue
				}
				var doorAccount: Account? = null
				if (controllerState.accountRef != null) {
					doorAccount = session.get(Account::class.java, controllerState.accountRef!!.unid)
				}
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
				door.devMod = domain2Api.modelCodeToDevMod(lock.modelCode)
				logger.info(controllerState.logPrefix + "importRemoteLocksAndSites: devMod=" + door.devMod)
				if (door.devMod === DevMod.DOOR_KORELOCK) {
					logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: local " + DoorRef(door) + " has generic devMod=DOOR_KORELOCK")
				}
				loggable = door

				// Default settings
				val doorConfig = door.doorConfig
				doorConfig.devActionsDisabled = false

				// Devmod config
				val devModConfig = KoreLockDoorDevModConfig(door)
				door.devModConfig = devModConfig
				if (settings == null) {
					logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: no LockSettings: " + lock)
				} else {
					logger.info(controllerState.logPrefix + "importRemoteLocksAndSites: LockSettings for: " + lock + ": " + settings)
					val autoLock = settings.autoLock
					val autoLockTimeout = settings.autoLockTimeout
					if (autoLockTimeout != null) {
						if (autoLockTimeout < MIN_STRIKE_TIME_SECS) {
							logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: " + DoorRef(door) +
								": autoLockTimeout is less than MIN_STRIKE_TIME_SECS: " + autoLockTimeout)
						} else if (autoLockTimeout > MAX_STRIKE_TIME_SECS) {
							logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: " + DoorRef(door) +
								": autoLockTimeout is greater than MAX_STRIKE_TIME_SECS: " + autoLockTimeout)
						}
						val normalizedAutoLockTimeout = applyMinMax(
							autoLockTimeout,
							MIN_STRIKE_TIME_SECS,
							MAX_STRIKE_TIME_SECS
						)!!.toInt()
						doorConfig.setStrikeTime(normalizedAutoLockTimeout * 1000)
					}
					if (autoLock != null) {
						val model = cache.allModel.firstOrNull { it.name == lock.modelCode }
						if (model == null) {
							logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: " + DoorRef(door) +
								": cannot find model for modelCode: " + lock.modelCode +
								", cache.getAllModel().size=" + cache.allModel.size)
						} else {
							logger.info(controllerState.logPrefix + "importRemoteLocksAndSites: " + DoorRef(door) +
								": model: " + model.name + ", autoLock=" + autoLock + ", pinCredential=" + model.pinCredential)
						}
						val pinCredential = when (model?.pinCredential) {
							true -> true
							false -> false
							else -> false
						}

						// Map autoLock to the default door mode, allowing a unique PIN when the model supports PIN credentials
						when (autoLock) {
							"enabled" -> {
								doorConfig.setDefaultDoorMode(if (!pinCredential) CommonDoorModes.CARD_ONLY() else CommonDoorModes.CARD_ONLY_OR_UNIQUE_PIN())
							}
							"schedule" -> {
								doorConfig.setDefaultDoorMode(if (!pinCredential) CommonDoorModes.FIRST_CRED_UNLOCK_CARD_ONLY() else CommonDoorModes.FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN())
							}
							"disabled" -> {
								doorConfig.setDefaultDoorMode(if (!pinCredential) CommonDoorModes.FIRST_CRED_UNLOCK_CARD_ONLY() else CommonDoorModes.FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN())
							}
							else -> {
								logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: " + DoorRef(door) + ": cannot translate autoLock: " + autoLock)
							}
						}
					} else {
						logger.info(controllerState.logPrefix + "importRemoteLocksAndSites: " + DoorRef(door) + ": no autoLock")
					}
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
					val heartbeatInterval = settings.heartbeatInterval
					if (heartbeatInterval != null) {
						val normalized = normalizeHeartbeatInterval(heartbeatInterval)
						if (normalized == null || normalized != heartbeatInterval) {
							logger.warn(controllerState.logPrefix + "importRemoteLocksAndSites: " + DoorRef(door) +
								": heartbeatInterval is not normalized: " + heartbeatInterval)
						}
					}
					devModConfig.alarmTriggerTime = applyMinMax(settings.alarmTriggerTime, MIN_ALARM_TRIGGER_TIME_SECS, MAX_ALARM_TRIGGER_TIME_SECS)
					devModConfig.keypadLockoutCount = settings.keypadLockoutCount
					devModConfig.keypadLockoutTime = settings.keypadLockoutTime
					devModConfig.heartbeatInterval = normalizeHeartbeatInterval(settings.heartbeatInterval)
					devModConfig.mute = settings.mute
					devModConfig.muteAlarm = settings.muteAlarm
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
					devModConfig.noEnterCode = settings.noEnterCode
					devModConfig.onlineAutoLock = settings.onlineAutoLock
					devModConfig.programmingCode = settings.programmingCode
					devModConfig.smartPinEnabled = settings.smartPinEnabled
					devModConfig.smartPinSeed = settings.smartPinSeed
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
					devModConfig.manualAutoLockTimeout =
						applyMinMax(settings.manualAutoLockTimeout, MIN_STRIKE_TIME_SECS, MAX_STRIKE_TIME_SECS)
				}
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
		var loggable: Any? = null
		try {
			val allowLocalDoorCreation = daemonGlobals.daemonConfig.koreLockDriverConfig.allowLocalDoorCreation ?: false
			val controller = session.get(Controller::class.java, controllerState.controllerUnid) ?: run {
				logger.warn(controllerState.logPrefix + "Controller not in database")
				return
			}
			loggable = controller
			val doors: MutableSet<Door> = LinkedHashSet()
			for (physicalChild in controller.getPhysicalChildren()) {
				if (physicalChild.devType === DevType.DOOR) {
					doors.add(ObjectModel.proxySafeCast(physicalChild, Door::class.java))
				}
			}
			for (door in doors) {
				if (door.externalId != null) {
					val lockWithDetails = cache.getLockWithSettings(door.externalId)
					if (lockWithDetails == null) {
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
}
