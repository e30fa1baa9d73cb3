/*
 * Turns Z9 sites, scheds, hol calendars, doors and creds into the KoreLock API objects a sync
 * sends, and turns KoreLock events back into Evts. Conversions that refer to other KoreLock
 * objects take their ids from CorrelationCache maps, so that cache must be loaded before those
 * calls; this covers a lock's action and auto-lock schedules and a grant's week and holiday
 * schedules. Each converted object carries an external UUID from toSyntheticUuid, keyed by owner,
 * Z9 unid and source, which CorrelationCache later uses to find it again. Objects that cannot be
 * converted raise UnconvertableDomainObjectException; objects that should just be left out raise
 * SkipDomainObjectException.
 */
package z9.drivers.korelock

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeParseException
import java.util.Date
import java.util.TreeMap
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.commondata.CommonDoorModes
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.korelock.api.om.ActionSchedule
import z9.drivers.korelock.api.om.ActionScheduleForDays
import z9.drivers.korelock.api.om.AutoLockSchedule
import z9.drivers.korelock.api.om.AutoLockScheduleForDays
import z9.drivers.korelock.api.om.AutoLockSchedulePair
import z9.drivers.korelock.api.om.CredentialHolder
import z9.drivers.korelock.api.om.CredentialHolderWithGrants
import z9.drivers.korelock.api.om.DateInterval
import z9.drivers.korelock.api.om.Event
import z9.drivers.korelock.api.om.EventType
import z9.drivers.korelock.api.om.Grant
import z9.drivers.korelock.api.om.HolidaySchedule
import z9.drivers.korelock.api.om.Location
import z9.drivers.korelock.api.om.Lock
import z9.drivers.korelock.api.om.LockSettings
import z9.drivers.korelock.api.om.LockWithSettings
import z9.drivers.korelock.api.om.ScheduledAction
import z9.drivers.korelock.api.om.TimeInterval
import z9.drivers.korelock.api.om.WeekSchedule
import z9.drivers.korelock.api.om.WeekScheduleIntervals
import z9.drivers.korelock.om.KoreLockDoorDevModConfig
import z9.meta.ObjectModel
import z9.om.Site
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.PrivType
import z9.om.dev.DevMod
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.sched.HolCal
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.sched.SchedInterval
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement
import z9.util.Logging
import z9.xml.AccountRef

/** Converts Z9 domain objects to KoreLock API objects, and KoreLock events to Evts. */
class Domain2KoreLock(private val defaultTimeZone: String?, private val logPrefix: String) {

    /**
     * Any code other than the two known ones, null included, gives the generic KoreLock door.
     */
    fun modelCodeToDevMod(modelCode: String?): DevMod =
        when (modelCode) {
            "deadbolt" -> DevMod.DOOR_KORELOCK_DEADBOLT
            "lever" -> DevMod.DOOR_KORELOCK_LEVER
            else -> DevMod.DOOR_KORELOCK
        }

    /**
     * The timezone falls back to the driver's default when the site has none, and both may be
     * null.
     */
    fun toLocation(site: Site): Location =
        Location(
            // The remote id when the site is linked, so the driver's name check treats it as the same object
            id = site.externalId,
            externalUuid = toSyntheticUuid(0, site.unid, KoreLockUuidSource.LOCATION_FROM_Z9_SITE),
            name = site.name,
            address = site.streetAddr?.line1,
            timezone = site.timeZone ?: defaultTimeZone,
        )

    /** A sched that is not multi-level: when it grants access, per weekday. */
    fun toWeekSchedule(sched: Sched): WeekSchedule {
        // Throws when any interval has a bad start or stop, so no partial week schedule is built.
        val intervals = checkedIntervals(sched)
        return WeekSchedule(
            id = null,
            externalUuid = toSyntheticUuid(0, sched.unid, KoreLockUuidSource.WEEK_SCHEDULE_FROM_Z9_SCHED),
            name = sched.name,
            intervals = WeekScheduleIntervals(timeIntervalsPerDay(intervals)),
        )
    }

    /** A multi-level sched: unlock at the start and lock at the end of each unlocked (level > 0) interval, per weekday. */
    fun toActionSchedule(sched: Sched): ActionSchedule {
        // Sorted by start first, so at a time where one interval ends and the next begins, "unlock" comes last
        val unlocked = checkedIntervals(sched).filter { it.level > 0 }.sortedBy { it.start }
        // Each weekday gets the unlock and lock times of the intervals running on it. sortedBy is
        // stable, so intervals 08:00–12:00 and 12:00–17:00 give unlock 08:00, lock 12:00, unlock
        // 12:00, lock 17:00. A weekday with no unlocked interval gets an empty list.
        val days = DAYS.associate { (bit, day) ->
            day to unlocked.filter { it.days and bit != 0 }
                .flatMap { listOf(ScheduledAction(it.start, ACTION_UNLOCK), ScheduledAction(it.stop, ACTION_LOCK)) }
                .sortedBy { it.time }
        }
        return ActionSchedule(
            id = null,
            externalUuid = toSyntheticUuid(0, sched.unid, KoreLockUuidSource.ACTION_SCHEDULE_FROM_Z9_SCHED),
            name = sched.name,
            schedule = ActionScheduleForDays(days),
        )
    }

    /**
     * A multi-level sched: normal = its unlocked (level > 0) intervals per weekday, inverted = the rest of each day.
     * The pair has owner 0, normal owner 1, inverted owner 2.
     */
    fun toAutoLockSchedulePair(sched: Sched): AutoLockSchedulePair {
        val source = KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED
        // Intervals of level 0 drop out. A weekday with none left still gets an empty list, since
        // timeIntervalsPerDay always yields all seven days.
        val normalDays = timeIntervalsPerDay(checkedIntervals(sched).filter { it.level > 0 })
        // Example: normal 08:00–12:00 and 13:00–17:00 gives inverted 00:00–08:00, 12:00–13:00 and
        // 17:00–24:00. An empty normal day gives the whole day, 00:00–24:00.
        val invertedDays = normalDays.mapValues { (_, intervals) -> complementOfDay(intervals) }
        return AutoLockSchedulePair(
            externalUuid = toSyntheticUuid(0, sched.unid, source),
            normal = AutoLockSchedule(null, toSyntheticUuid(1, sched.unid, source), sched.name,
                AutoLockScheduleForDays(normalDays)),
            inverted = AutoLockSchedule(null, toSyntheticUuid(2, sched.unid, source), sched.name + " (inverted)",
                AutoLockScheduleForDays(invertedDays)),
        )
    }

    /** One HolidaySchedule per hol type, with the days of the holCal's hols of that type. */
    fun toHolidaySchedules(holCal: HolCal, holTypes: List<HolType>): MutableList<HolidaySchedule> =
        holTypes.sortedBy { it.index }.mapTo(ArrayList()) { holType ->
            val bit = 1 shl holType.index
            // A hol goes into every hol type whose bit is set in its holTypes mask, so one hol can
            // appear in several schedules. A hol type with no hols gives a schedule with no
            // intervals.
            val intervals = holCal.hols.filter { it.holTypes and bit != 0 }
                .map { hol ->
                    val first = Instant.ofEpochMilli(hol.date.time).atZone(ZoneId.systemDefault()).toLocalDate()
                    // The hol's date is read in the JVM's default zone, and the end is inclusive.
                    // numDays 1 gives an end equal to the start; numDays 3 gives the start day
                    // plus two. ISO date strings with four-digit years sort in date order, which
                    // the string sort below relies on.
                    DateInterval(first.toString(), first.plusDays(hol.numDays - 1L).toString())
                }
                .sortedWith(compareBy({ it.start }, { it.end }))
            HolidaySchedule(
                id = null,
                externalUuid = toSyntheticUuid(0, holType.unid, KoreLockUuidSource.HOLIDAY_SCHEDULE_FROM_Z9_HOL_TYPE),
                name = holType.name,
                intervals = intervals,
            )
        }

    fun toLockWithSettings(door: Door, correlationCache: CorrelationCache): LockWithSettings {
        // The lock must name a KoreLock location, so a door whose site has no externalId cannot be
        // converted.
        val site = door.site ?: throw UnconvertableDomainObjectException("no site: " + Logging.toRefString(door))
        val locationId = site.externalId
            ?: throw UnconvertableDomainObjectException("site has no externalId: " + Logging.toRefString(site))
        val lock = Lock(id = door.externalId, name = door.name, locationId = locationId, serialNumber = door.serialNum)

        val doorConfig = door.doorConfig
        val doorModeSched = door.doorModeSched
        val invertedAutoLockScheduleId = doorModeSched?.let { correlationCache.autoLockScheduleMap_Inverted[it.unid] }
        // Card-only modes give enabled. First-cred-unlock modes give schedule only when the
        // door-mode sched has an inverted auto-lock schedule in the cache, and disabled otherwise.
        // No mode, or any other mode, leaves autoLock null.
        val autoLock = when (doorConfig?.defaultDoorMode?.doorModeName) {
            null -> null
            in AUTO_LOCK_ENABLED_MODES -> AUTO_LOCK_ENABLED
            in FIRST_CRED_UNLOCK_MODES -> if (invertedAutoLockScheduleId != null) AUTO_LOCK_SCHEDULE else AUTO_LOCK_DISABLED
            else -> null
        }
        val devModConfig = door.devModConfig as? KoreLockDoorDevModConfig
        // Settings taken from the KoreLock dev mod config stay null when the door's config is of
        // another type. autoLockTimeout is strikeTime divided by 1000, so 5000 gives 5.
        val settings = LockSettings(
            autoLock = autoLock,
            autoLockTimeout = doorConfig?.strikeTime?.let { it / 1000 },
            manualAutoLockTimeout = devModConfig?.manualAutoLockTimeout,
            alarmTriggerTime = devModConfig?.alarmTriggerTime,
            heartbeatInterval = devModConfig?.heartbeatInterval,
            keypadLockoutCount = devModConfig?.keypadLockoutCount,
            keypadLockoutTime = devModConfig?.keypadLockoutTime,
            mute = devModConfig?.mute,
            muteAlarm = devModConfig?.muteAlarm,
            nfc = devModConfig?.nfc?.apiValue,
            noEnterCode = devModConfig?.noEnterCode,
            onlineAutoLock = devModConfig?.onlineAutoLock,
            programmingCode = devModConfig?.programmingCode,
            smartPinEnabled = devModConfig?.smartPinEnabled,
            smartPinSeed = devModConfig?.smartPinSeed,
            wakeWifi = devModConfig?.wakeWifi?.apiValue,
            wifiEnabled = devModConfig?.wifiEnabled,
            actionScheduleId = doorModeSched?.let { correlationCache.actionScheduleMap[it.unid] },
            // On "schedule" the lock auto-locks outside the sched's unlocked intervals: the inverted schedule
            autoLockScheduleId = if (autoLock == AUTO_LOCK_SCHEDULE) invertedAutoLockScheduleId else null,
        )
        return LockWithSettings(lock, settings)
    }

    /**
     * The cred as a credential holder with one grant per KoreLock lock its door-access privs reach (the first priv,
     * by unid, that yields a grant wins), sorted by lock id. Grant ids are left null.
     */
    fun toCredentialHolderWithUnboundGrants(
        cred: Cred,
        schedMap: Map<Int, String>,
        allHolTypes: List<HolType>,
        holTypesBitMaskMap: Map<Int, String>,
    ): CredentialHolderWithGrants {
        // Creds with neither a pin nor a card number are skipped rather than failed; an empty
        // string counts as missing.
        if (cred.pin.isNullOrEmpty() && cred.cardNumber.isNullOrEmpty()) {
            throw SkipDomainObjectException("neither pin nor cardNumber: " + Logging.toRefString(cred))
        }
        val credentialHolder = CredentialHolder(
            id = null,
            externalUuid = toSyntheticUuid(0, cred.unid, KoreLockUuidSource.CRED_HOLDER_FROM_Z9_CRED),
            name = cred.name,
            email = null,
            pin = cred.pin,
            cardNumber = cred.cardNumber,
            startTime = cred.effective?.let { Instant.ofEpochMilli(it.time).toString() },
            endTime = cred.expires?.let { Instant.ofEpochMilli(it.time).toString() },
        )

        // A TreeMap keyed by lock id gives both the sorted grant list and the first-wins check.
        val grantsByLockId = TreeMap<String, Grant>()
        // Privs go by ascending unid, so when two privs reach the same lock, the one with the
        // lower unid decides its grant.
        for (priv in cred.privs.sortedBy { it.unid }) {
            if (priv.privType !== PrivType.DOOR) {
                continue
            }
            val doorAccessPriv = ObjectModel.proxySafeCast(priv, DoorAccessPriv::class.java)
            val sched = doorAccessPriv.sched
            for (door in doorAccessPriv.doors) {
                val lockId = door.externalId
                // Doors with no lock id, doors of another platform, and locks already granted are
                // passed over.
                if (lockId == null || !isKoreLockPlatform(door.devPlatform) || grantsByLockId.containsKey(lockId)) {
                    continue
                }
                // A door priv without a sched grants access at all times, so the grant carries
                // only the lock id.
                if (sched == null) {
                    grantsByLockId[lockId] = Grant(lockId)
                    continue
                }
                val weekScheduleId = schedMap[sched.unid]
                // The lock is not claimed here, so a later priv with a usable sched may still
                // grant it.
                if (weekScheduleId == null) {
                    // It comes once the sched's week schedule exists
                    if (logger.isDebugEnabled) {
                        logger.debug(logPrefix + "toCredentialHolderWithUnboundGrants: " + Logging.toRefString(cred) +
                            ": no week schedule yet for " + Logging.toRefString(sched) + ", leaving out the grant for lockId=" + lockId)
                    }
                    continue
                }
                // The grant carries the sched's week schedule and, when one is known for the first
                // hol type the sched does not run on, that hol type's holiday schedule.
                grantsByLockId[lockId] = Grant(lockId, weekScheduleId, holidayScheduleId(sched, allHolTypes, holTypesBitMaskMap))
            }
        }
        return CredentialHolderWithGrants(credentialHolder, grantsByLockId.values.toMutableList())
    }

    /** The Door with externalId [lockId] under the controller (and in the account, when given). */
    fun loadDoorByLockId(lockId: String, dbFacade: DbFacade, session: Session, controllerUnid: Int, accountRef: AccountRef?): Door {
        // Matched on externalId under the controller. When several doors match, the first row the
        // query returns is taken.
        val criteria = session.createCriteria(Door::class.java)
            .add(Restrictions.eq("externalId", lockId))
            .add(Restrictions.eq("physicalParent.unid", controllerUnid))
        if (accountRef != null) {
            criteria.add(Restrictions.eq("account.unid", accountRef.unid))
        }
        // No match raises UnconvertableDomainObjectException naming the lock id, the controller
        // and, when given, the account.
        return criteria.list().firstOrNull() as Door?
            ?: throw UnconvertableDomainObjectException("no Door with externalId=$lockId under controller unid=$controllerUnid" +
                (accountRef?.let { " in $it" } ?: ""))
    }

    /**
     * The door's Evt for [event] when [primaryEvt], else the cred's Evt ("CRED_" + the door's code), only when the
     * event names a credential holder synced from a Cred (null otherwise).
     */
    fun toEvtBuilder(
        event: Event,
        primaryEvt: Boolean,
        dbFacade: DbFacade,
        session: Session,
        door: Door,
        controllerUnid: Int,
        accountRef: AccountRef?,
    ): EvtBuilder? {
        // Event types other than these six are skipped by exception before any database lookup,
        // even when the call is not for the primary Evt.
        val doorEvtCode = when (event.type) {
            EventType.LOCKED -> "DOOR_LOCKED"
            EventType.UNLOCKED -> "DOOR_UNLOCKED"
            EventType.CREDENTIAL_UNLOCK -> "DOOR_ACCESS_GRANTED"
            EventType.ACCESS_DENIED -> "DOOR_ACCESS_DENIED"
            EventType.LOW_BATTERY -> "BATTERY_LOW"
            EventType.BATTERY_REPLACED -> "BATTERY_OK"
            else -> throw SkipDomainObjectException("event type not taken: " + event.type)
        }
        // The credential holder id is looked up as the remote tag of a cred sync state element
        // under this controller. No id, or no match, leaves cred null.
        val cred = event.credentialHolderId?.let { findCredByCredentialHolderId(session, controllerUnid, it) }
        // The cred's Evt is made only for events tied to a known Cred; the primary Evt is made
        // with or without one.
        if (!primaryEvt && cred == null) {
            return null
        }
        // A createdAt that Instant.parse rejects is reported as unconvertible instead of escaping
        // as a parse exception.
        val date = try {
            Date.from(Instant.parse(event.createdAt))
        } catch (e: DateTimeParseException) {
            throw UnconvertableDomainObjectException("createdAt not an ISO-8601 instant: " + event.createdAt)
        }
        val evt = Evt()
        evt.date = date
        // Example: a CREDENTIAL_UNLOCK event gives DOOR_ACCESS_GRANTED on the door's Evt and
        // CRED_DOOR_ACCESS_GRANTED on the cred's Evt.
        evt.evtCode = if (primaryEvt) doorEvtCode else "CRED_$doorEvtCode"
        evt.devUnid = door.unid
        evt.credUnid = cred?.unid
        evt.evtAccountUnid = accountRef?.unid
        // The event id is stored as externalId on both Evts made from one event.
        evt.externalId = event.id
        evt.primaryEvt = primaryEvt
        // The text names the event type code and the door, with " by " and the cred's name added
        // only when a cred was found.
        evt.text = "KoreLock " + event.type.code + " at " + door.name + (cred?.let { " by " + it.name } ?: "")
        return EvtBuilder(evt)
    }

    /**
     * Returns null when no sync state element maps the id; when several do, the first match is
     * used.
     */
    private fun findCredByCredentialHolderId(session: Session, controllerUnid: Int, credentialHolderId: String): Cred? {
        val syncStateElement = session.createCriteria(SyncStateElement::class.java)
            .add(Restrictions.eq("controllerUnid", controllerUnid))
            .add(Restrictions.eq("syncObjType", SyncObjType.CRED))
            .add(Restrictions.eq("remoteTag", credentialHolderId))
            .list().firstOrNull() as SyncStateElement?
        val credUnid = syncStateElement?.objUnid ?: return null
        return session.get(Cred::class.java, credUnid)
    }

    /** The holiday schedule of the first hol type, by index, that none of the sched's intervals runs on. */
    private fun holidayScheduleId(sched: Sched, allHolTypes: List<HolType>, holTypesBitMaskMap: Map<Int, String>): String? {
        // Example: hol types with index 0 and 1, and a sched whose intervals all have holTypes
        // mask 1. Index 0 runs and index 1 does not, so the id stored under bit 2 is returned.
        // When every hol type has an interval running on it, or there are no hol types, the result
        // is null.
        val holTypeNotRun = allHolTypes.sortedBy { it.index }
            .firstOrNull { holType -> sched.intervals.none { it.holTypes and (1 shl holType.index) != 0 } }
            ?: return null
        // Also null when no holiday schedule is known for that hol type's bit.
        return holTypesBitMaskMap[1 shl holTypeNotRun.index]
    }

    /** The sched's intervals; each must run from start to stop ("HH:mm", stop may be "24:00"), start before stop. */
    private fun checkedIntervals(sched: Sched): List<SchedInterval> {
        for (interval in sched.intervals) {
            val start = interval.start
            val stop = interval.stop
            // Times are compared as strings, which follows time order because both are zero-padded
            // HH:mm. "24:00" is allowed only as stop, and it sorts after every valid start.
            // Example: 22:00–24:00 passes, while 18:00–08:00 and 09:00–09:00 fail.
            if (start == null || stop == null || !TIME_REGEX.matches(start) || !(TIME_REGEX.matches(stop) || stop == END_OF_DAY)
                || start >= stop) {
                throw UnconvertableDomainObjectException(
                    Logging.toRefString(sched) + ": interval not convertible: start=" + start + ", stop=" + stop)
            }
        }
        return sched.intervals
    }

    /** Per weekday ("monday" … "sunday", all seven) the intervals running on it, sorted by start. */
    private fun timeIntervalsPerDay(intervals: List<SchedInterval>): Map<String, List<TimeInterval>> =
        DAYS.associate { (bit, day) ->
            day to intervals.filter { it.days and bit != 0 }.map { TimeInterval(it.start, it.stop) }.sortedBy { it.start }
        }

    /** The parts of the day, "00:00" to "24:00", that none of [intervals] (sorted by start) covers. */
    private fun complementOfDay(intervals: List<TimeInterval>): List<TimeInterval> {
        // Walks the sorted intervals, keeping the latest end covered so far, and a start beyond it
        // opens a gap. Overlapping intervals 08:00–12:00 and 10:00–11:00 leave covered at 12:00,
        // since a smaller end never lowers it.
        val result = mutableListOf<TimeInterval>()
        var covered = START_OF_DAY
        for (interval in intervals) {
            if (interval.start > covered) {
                result.add(TimeInterval(covered, interval.start))
            }
            if (interval.end > covered) {
                covered = interval.end
            }
        }
        if (covered < END_OF_DAY) {
            result.add(TimeInterval(covered, END_OF_DAY))
        }
        return result
    }

    companion object {
        private val logger = Logging.getLogger(Domain2KoreLock::class.java)

        // SchedInterval.days bits, Monday = 1 … Sunday = 64, and the day keys of the API's schedules
        private val DAYS = listOf(
            1 to "monday",
            2 to "tuesday",
            4 to "wednesday",
            8 to "thursday",
            16 to "friday",
            32 to "saturday",
            64 to "sunday",
        )

        /**
         * Accepts 00:00 to 23:59 only; the end of day is checked separately against END_OF_DAY.
         */
        private val TIME_REGEX = Regex("^([01][0-9]|2[0-3]):[0-5][0-9]$")
        private const val START_OF_DAY = "00:00"
        private const val END_OF_DAY = "24:00"

        /**
         * Action values written into each ScheduledAction of an action schedule.
         */
        private const val ACTION_UNLOCK = "unlock"
        private const val ACTION_LOCK = "lock"

        /**
         * Values of LockSettings.autoLock chosen in toLockWithSettings.
         */
        private const val AUTO_LOCK_ENABLED = "enabled"
        private const val AUTO_LOCK_SCHEDULE = "schedule"
        private const val AUTO_LOCK_DISABLED = "disabled"

        /**
         * Door mode names compared with the door config's default mode in toLockWithSettings.
         */
        private val AUTO_LOCK_ENABLED_MODES = setOf(
            CommonDoorModes.CARD_ONLY().doorModeName,
            CommonDoorModes.CARD_ONLY_OR_UNIQUE_PIN().doorModeName,
        )
        private val FIRST_CRED_UNLOCK_MODES = setOf(
            CommonDoorModes.FIRST_CRED_UNLOCK_CARD_ONLY().doorModeName,
            CommonDoorModes.FIRST_CRED_UNLOCK_CARD_ONLY_OR_UNIQUE_PIN().doorModeName,
        )
    }
}
