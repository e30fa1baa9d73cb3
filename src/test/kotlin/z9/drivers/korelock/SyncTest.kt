/*
 * Tests the sync of local objects to the cloud. Sites become locations, scheds become week, action
 * or auto-lock schedules, hol types become holiday schedules, creds become credential holders with
 * grants, and doors become locks. Cloud objects made from local ones carry an external UUID from
 * toSyntheticUuid, which the tests use to find them. A test saves local rows through tx and then
 * polls the cloud through the app-side api until the change shows. Connect-time sync deletes cloud
 * objects that no local object matches, and a later deletion needs the sync state that an earlier
 * sync stored.
 */
package z9.drivers.korelock

import java.util.UUID
import org.junit.jupiter.api.Test
import z9.db.commondata.CommonDoorModes
import z9.drivers.apisync.KoreLockHarness
import z9.drivers.apisync.SyncStateTracker
import z9.drivers.apisync.eventually
import z9.drivers.korelock.KoreLockUuidSource.ACTION_SCHEDULE_FROM_Z9_SCHED
import z9.drivers.korelock.KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED
import z9.drivers.korelock.KoreLockUuidSource.CRED_HOLDER_FROM_Z9_CRED
import z9.drivers.korelock.KoreLockUuidSource.HOLIDAY_SCHEDULE_FROM_Z9_HOL_TYPE
import z9.drivers.korelock.KoreLockUuidSource.LOCATION_FROM_Z9_SITE
import z9.drivers.korelock.KoreLockUuidSource.WEEK_SCHEDULE_FROM_Z9_SCHED
import z9.drivers.korelock.api.om.CredentialHolder
import z9.drivers.korelock.api.om.CredentialHolderWithGrants
import z9.drivers.korelock.api.om.DateInterval
import z9.drivers.korelock.api.om.EventType
import z9.drivers.korelock.api.om.Grant
import z9.drivers.korelock.api.om.HolidaySchedule
import z9.drivers.korelock.api.om.Location
import z9.drivers.korelock.api.om.ScheduledAction
import z9.drivers.korelock.api.om.TimeInterval
import z9.drivers.korelock.api.om.WebHook
import z9.om.Site
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.dev.DevPlatform
import z9.om.dev.types.Door
import z9.om.sched.Hol
import z9.om.sched.HolCal
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.sched.SchedInterval
import z9.om.sync.SyncObjType
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class SyncTest {
    @Test
    fun `objects in the cloud before connect are in the cache after it`() {
        KoreLockHarness().use { h ->
            val unid = firstRun(h)
            // The first run's week schedule and holder, plus a location and lock added afterwards,
            // must all be in the cache that the restarted driver loads.
            val weekScheduleId = h.api.allWeekSchedule.single().id!!
            val holderId = h.api.allCredentialHolderWithGrants.single().credentialHolder.id!!
            val locationId = h.addLocation("Annex")
            val lockId = h.addLock("Back door", locationId)
            h.startDriver()
            eventually("cache loaded") {
                val cache = h.state(unid).cache as KoreLockApiCache
                cache.getLocation(locationId) != null && cache.getWeekSchedule(weekScheduleId) != null
                    && cache.getLockWithSettings(lockId) != null && cache.getCredentialHolderWithGrants(holderId) != null
            }
        }
    }

    @Test
    fun `connect sync pushes holidays and scheds and deletes remote objects with no local counterpart`() {
        KoreLockHarness().use { h ->
            firstRun(h)
            // Removes what the first run pushed, so the connect sync must create it again.
            h.api.allWeekSchedule.forEach { h.api.deleteWeekSchedule(it.id!!) }
            h.api.allHolidaySchedule.forEach { h.api.deleteHolidaySchedule(it.id!!) }
            val holderId = h.api.allCredentialHolderWithGrants.single().credentialHolder.id
            // One holder carries a synthetic UUID of a cred unid that has no row and the other a
            // random UUID; the connect sync must delete both and keep Alice's.
            for (externalUuid in listOf(toSyntheticUuid(0, 999, CRED_HOLDER_FROM_Z9_CRED), UUID.randomUUID().toString())) {
                h.api.createCredentialHolderWithGrants(
                    CredentialHolderWithGrants(CredentialHolder(null, externalUuid, "Holder $externalUuid", null, "99", null))
                )
            }
            h.startDriver()
            eventually("connect sync done") {
                h.api.allWeekSchedule.map { it.name } == listOf("Office") && h.api.allHolidaySchedule.map { it.name } == listOf("Closed")
                    && h.api.allCredentialHolderWithGrants.map { it.credentialHolder.id } == listOf(holderId)
            }
        }
    }

    @Test
    fun `connect registers the web hook, replacing one with another URL`() {
        KoreLockHarness().use { h ->
            h.globals.daemonConfig.koreLockCallbackPublisherConfig.isRun = true
            h.globals.daemonConfig.koreLockCallbackPublisherConfig.callbackUrl = "https://z9.example/hooks"
            h.api.createWebHook(WebHook(null, "https://old.example/korelock/callback/1", true, EventType.WEB_HOOKABALE_WILDCARD))
            val unid = start(h)
            eventually("web hook replaced") {
                h.api.getAllWebHook().map { it.url } == listOf("https://z9.example/hooks/korelock/callback/$unid")
            }
        }
    }

    @Test
    fun `a site becomes a location whose id it keeps, and deleting it deletes the location`() {
        KoreLockHarness().use { h ->
            start(h)
            val site = saveSite(h, "HQ")
            eventually("location created") {
                val location = h.api.allLocation.single()
                // The location gets the site's synthetic UUID, name, first address line and time
                // zone, and the site stores the location id as its externalId.
                location == Location(location.id, toSyntheticUuid(0, site, LOCATION_FROM_Z9_SITE), "HQ", "1 Main St", "UTC")
                    && h.tx { it.get(Site::class.java, site).externalId } == location.id
            }
            h.tx { it.delete(it.get(Site::class.java, site)) }
            eventually("location deleted") { h.api.allLocation.isEmpty() }
        }
    }

    @Test
    fun `names are trimmed to 255 characters and made unique`() {
        KoreLockHarness().use { h ->
            start(h)
            // long has 250 characters. inverted is long plus " (inverted)", 261 characters cut to
            // 255. The second sched with the same name becomes long plus " (2)", 254 characters.
            // Its inverted half takes 251 characters plus " (2)", so it stays at 255. The second
            // site becomes "Main (2)".
            val long = "S".repeat(250)
            val inverted = "$long (inverted)".take(255)
            // The auto-lock names from the multi-level scheds and the location names, as one set,
            // so order and double entries are ignored.
            fun names() = h.api.allAutoLockSchedule.map { it.name }.toSet() + h.api.allLocation.map { it.name }
            save(h, sched(long, true, interval(1, "09:00", "12:00", 1)))
            saveSite(h, "Main")
            eventually("first names") { names() == setOf(long, inverted, "Main") }
            save(h, sched(long, true, interval(2, "09:00", "12:00", 1)))
            saveSite(h, "Main")
            eventually("unique names") {
                names() == setOf(long, inverted, "Main", "$long (2)", inverted.take(251) + " (2)", "Main (2)")
            }
        }
    }

    @Test
    fun `a plain sched becomes a week schedule, a multi-level one an action schedule and an auto-lock pair`() {
        KoreLockHarness().use { h ->
            start(h)
            // Days 1 or 2 sets bits 0 and 1: Monday and Tuesday get 08:00–17:00, and Wednesday
            // gets no interval.
            val office = save(h, sched("Office", false, interval(1 or 2, "08:00", "17:00")))
            // Level 1 from 09:00 and level 0 from 12:00 make the actions unlock at 09:00 and lock
            // at 12:00.
            val lobby = save(h, sched("Lobby", true, interval(1, "09:00", "12:00", 1), interval(1, "12:00", "13:00", 0)))
            eventually("scheds synced") {
                h.api.allWeekSchedule.size == 1 && h.api.allActionSchedule.size == 1 && h.api.allAutoLockSchedule.size == 2
            }
            val week = h.api.getWeekScheduleByExternalUuid(toSyntheticUuid(0, office, WEEK_SCHEDULE_FROM_Z9_SCHED))!!
            assertEquals(listOf(TimeInterval("08:00", "17:00")), week.intervals.days["tuesday"])
            assertEquals(emptyList(), week.intervals.days["wednesday"])
            val action = h.api.getActionScheduleByExternalUuid(toSyntheticUuid(0, lobby, ACTION_SCHEDULE_FROM_Z9_SCHED))!!
            assertEquals(listOf(ScheduledAction("09:00", "unlock"), ScheduledAction("12:00", "lock")), action.schedule.days["monday"])
            val (normal, inverted) = autoLockPair(h, lobby)
            assertEquals(listOf(TimeInterval("09:00", "12:00")), normal!!.schedule.days["monday"])
            assertEquals("Lobby (inverted)", inverted!!.name)
            // The inverted half covers the rest of the day: 00:00–09:00 and 12:00–24:00.
            assertEquals(listOf(TimeInterval("00:00", "09:00"), TimeInterval("12:00", "24:00")), inverted.schedule.days["monday"])
        }
    }

    @Test
    fun `deleting a door's mode sched clears the references of its lock`() {
        KoreLockHarness().use { h ->
            val lockId = h.addLock("Front", h.addLocation("HQ"))
            start(h)
            val door = h.awaitDoor(lockId).unid
            val lobby = h.tx { session ->
                val sched = sched("Lobby", true, interval(127, "09:00", "17:00", 1)).also { session.save(it) }
                session.get(Door::class.java, door).apply {
                    doorModeSched = sched
                    doorConfig.defaultDoorMode = CommonDoorModes.FIRST_CRED_UNLOCK_CARD_ONLY()
                }
                sched.unid
            }
            eventually("lock refers to the sched") {
                val settings = h.api.getLockWithSettings(lockId)!!.settings
                // The lock must point at the action schedule and at the inverted half of the
                // auto-lock pair, with auto-lock set to "schedule".
                settings.actionScheduleId == h.api.allActionSchedule.single().id
                    && settings.autoLockScheduleId == autoLockPair(h, lobby).second?.id && settings.autoLock == "schedule"
            }
            // Door and sched are deleted in one transaction; both schedules must go and the lock's
            // references must be cleared.
            h.tx { session ->
                session.delete(session.get(Door::class.java, door))
                session.delete(session.get(Sched::class.java, lobby))
            }
            eventually("schedules and references gone") {
                val settings = h.api.getLockWithSettings(lockId)!!.settings
                h.api.allActionSchedule.isEmpty() && h.api.allAutoLockSchedule.isEmpty()
                    && settings.actionScheduleId == null && settings.autoLockScheduleId == null
            }
        }
    }

    @Test
    fun `an auto-lock schedule deleted remotely is created again when its sched changes`() {
        KoreLockHarness().use { h ->
            start(h)
            val lobby = save(h, sched("Lobby", true, interval(1, "09:00", "12:00", 1)))
            eventually("pair created") { autoLockPair(h, lobby).second != null }
            // Deletes the inverted half in the cloud only; the local sched still exists.
            h.api.deleteAutoLockSchedule(autoLockPair(h, lobby).second!!.id!!)
            // Moving the stop to 13:00 must update the normal half and create the inverted one
            // again: 00:00–09:00 and 13:00–24:00.
            h.tx { it.get(Sched::class.java, lobby).intervals[0].stop = "13:00" }
            eventually("both halves follow the change") {
                val (normal, inverted) = autoLockPair(h, lobby)
                normal?.schedule?.days?.get("monday") == listOf(TimeInterval("09:00", "13:00"))
                    && inverted?.schedule?.days?.get("monday") == listOf(TimeInterval("00:00", "09:00"), TimeInterval("13:00", "24:00"))
            }
        }
    }

    @Test
    fun `holidays become holiday schedules that follow their changes and deletes`() {
        KoreLockHarness().use { h ->
            val unid = start(h)
            val (holType, hol) = saveHoliday(h, numDays = 2)
            // A two-day holiday from 2030-12-25 gives an interval ending on 2030-12-26, with the
            // end day included.
            val expected = HolidaySchedule(null, toSyntheticUuid(0, holType, HOLIDAY_SCHEDULE_FROM_Z9_HOL_TYPE), "Closed",
                listOf(DateInterval("2030-12-25", "2030-12-26")))
            // The cloud id is set to null before comparing, since it is assigned remotely.
            eventually("holiday schedule created") { h.api.allHolidaySchedule.map { it.copy(id = null) } == listOf(expected) }
            val id = h.api.allHolidaySchedule.single().id
            h.tx { it.get(Hol::class.java, hol).numDays = 1 }
            eventually("holiday schedule changed") {
                // With one day, the interval starts and ends on the same date, and the id stays.
                h.api.allHolidaySchedule == listOf(expected.copy(id = id, intervals = listOf(DateInterval("2030-12-25", "2030-12-25"))))
            }
            // A deletion is seen by the sync state of the object, which its first sync after connect stores
            eventually("hol type synced") { h.tx { SyncStateTracker(unid).getSyncStateElement_MatchingObjUnid(it, SyncObjType.HOL_TYPE, holType) } != null }
            h.tx { it.delete(it.get(HolType::class.java, holType)) }
            eventually("holiday schedule deleted") { h.api.allHolidaySchedule.isEmpty() }
        }
    }

    @Test
    fun `a credential becomes a credential holder with grants on the locks KoreLock has`() {
        KoreLockHarness().use { h ->
            val lockId = h.addLock("Front", h.addLocation("HQ"))
            start(h)
            val door = h.awaitDoor(lockId).unid
            val cred = h.tx { session ->
                val office = sched("Office", false, interval(1, "08:00", "17:00")).also { session.save(it) }
                // A KoreLock door whose external id names no lock; it must get no grant.
                val gone = Door().apply { name = "Gone"; devPlatform = DevPlatform.KORELOCK; externalId = "no-such-lock" }
                session.save(gone)
                val priv = DoorAccessPriv().apply { sched = office; doors = mutableSetOf(session.get(Door::class.java, door), gone) }
                session.save(priv)
                Cred().apply { name = "Alice"; pin = "1234"; cardNumber = "42"; privs.add(priv) }.also { session.save(it) }.unid
            }
            eventually("credential holder created") {
                val holder = h.api.getCredentialHolderWithGrantsByExternalUuid(toSyntheticUuid(0, cred, CRED_HOLDER_FROM_Z9_CRED))!!
                holder.credentialHolder.let { it.name == "Alice" && it.pin == "1234" && it.cardNumber == "42" }
                    && holder.grants == listOf(Grant(lockId, h.api.allWeekSchedule.single().id))
            }
        }
    }

    @Test
    fun `a changed door updates its lock, a deleted door leaves it in place`() {
        KoreLockHarness().use { h ->
            val lockId = h.addLock("Front", h.addLocation("HQ"))
            val unid = start(h)
            val door = h.awaitDoor(lockId).unid
            h.tx {
                it.get(Door::class.java, door).apply {
                    name = "Front door"
                    // A rename and a 10 000 ms strike time must reach the lock as its name and an
                    // autoLockTimeout of 10.
                    doorConfig.strikeTime = 10_000
                }
            }
            eventually("lock updated") {
                h.api.getLockWithSettings(lockId)!!.let { it.lock.name == "Front door" && it.settings.autoLockTimeout == 10 }
            }
            h.tx { it.delete(it.get(Door::class.java, door)) }
            eventually("door's delete synced") {
                // The door's sync state is gone once its deletion has synced; the lock must still
                // be there afterwards.
                h.tx { SyncStateTracker(unid).getSyncStateElement_MatchingObjUnid(it, SyncObjType.DEV, door) } == null
            }
            assertNotNull(h.api.getLockWithSettings(lockId))
        }
    }

    @Test
    fun `a door added to a privilege gives its credential holders a grant on the lock`() {
        KoreLockHarness().use { h ->
            val locationId = h.addLocation("HQ")
            val lockIds = listOf(h.addLock("Front", locationId), h.addLock("Back", locationId))
            start(h)
            val (front, back) = lockIds.map { h.awaitDoor(it).unid }
            val (priv, cred) = h.tx { session ->
                val priv = DoorAccessPriv().apply { doors = mutableSetOf(session.get(Door::class.java, front)) }
                session.save(priv)
                val cred = Cred().apply { name = "Alice"; pin = "1234"; privs.add(priv) }
                session.save(cred)
                priv.unid to cred.unid
            }
            fun grantedLockIds() = h.api.getCredentialHolderWithGrantsByExternalUuid(toSyntheticUuid(0, cred, CRED_HOLDER_FROM_Z9_CRED))!!
                .grants.map { it.lockId }.toSet()
            eventually("grant on the front lock") { grantedLockIds() == setOf(lockIds[0]) }
            // Adding the second door to the privilege must add a grant on its lock to the holder.
            h.tx { it.get(DoorAccessPriv::class.java, priv).doors.add(it.get(Door::class.java, back)) }
            eventually("grant on both locks") { grantedLockIds() == lockIds.toSet() }
        }
    }

    /**
     * Waits until the controller is online, so the sync runs on a live connection.
     */
    private fun start(h: KoreLockHarness): Int {
        val unid = h.addController()
        h.startDriver()
        h.awaitOnline(unid)
        return unid
    }

    private fun save(h: KoreLockHarness, o: Any): Int = h.tx { it.save(o) as Int }

    private fun saveSite(h: KoreLockHarness, name: String): Int = save(h, Site().apply {
        this.name = name
        devPlatform = DevPlatform.KORELOCK
        streetAddr.line1 = "1 Main St"
        timeZone = "UTC"
    })

    /** The hol type "Closed" and a hol of it from 2030-12-25; their unids. */
    private fun saveHoliday(h: KoreLockHarness, numDays: Int): Pair<Int, Int> = h.tx { session ->
        val holType = HolType().apply { name = "Closed"; index = 0 }
        val holCal = HolCal().apply { name = "Holidays" }
        val hol = Hol().apply {
            name = "Christmas"
            this.holCal = holCal
            date = java.sql.Date.valueOf("2030-12-25")
            this.numDays = numDays
            holTypes = 1
        }
        listOf(holType, holCal, hol).forEach { session.save(it) }
        holType.unid to hol.unid
    }

    private fun sched(name: String, multiLevel: Boolean, vararg intervals: SchedInterval) = Sched().apply {
        this.name = name
        this.multiLevel = multiLevel
        this.intervals = intervals.toMutableList()
    }

    private fun interval(days: Int, start: String, stop: String, level: Int = 0) = SchedInterval().apply {
        this.days = days
        this.start = start
        this.stop = stop
        this.level = level
    }

    /**
     * Index 1 looks up the normal half and index 2 the inverted half of a sched's pair; either is
     * null if missing in the cloud.
     */
    private fun autoLockPair(h: KoreLockHarness, sched: Int) = listOf(1, 2).map {
        h.api.getAutoLockScheduleByExternalUuid(toSyntheticUuid(it, sched, AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED))
    }.let { (normal, inverted) -> normal to inverted }

    /** A first run of the driver that synced a holiday, the plain sched "Office" and the cred "Alice"; the controller. */
    private fun firstRun(h: KoreLockHarness): Int {
        saveHoliday(h, numDays = 1)
        save(h, sched("Office", false, interval(1, "08:00", "17:00")))
        save(h, Cred().apply { name = "Alice"; pin = "1234" })
        val unid = start(h)
        eventually("first sync") {
            h.api.allHolidaySchedule.size == 1 && h.api.allWeekSchedule.size == 1 && h.api.allCredentialHolderWithGrants.size == 1
        }
        return unid
    }
}
