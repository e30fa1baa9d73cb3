/*
 * Tests the import of cloud locks as doors: the lock's fields and model, its location as a site,
 * and its LockSettings mapped onto DoorConfig and KoreLockDoorDevModConfig. Each lock is created
 * and given settings before the driver starts, so the first sync imports it. Out-of-range values
 * are clamped, and local sites and doors are matched or removed.
 */
package z9.drivers.korelock

import org.junit.jupiter.api.Test
import z9.db.commondata.CommonDoorModes
import z9.drivers.apisync.KoreLockHarness
import z9.drivers.apisync.eventually
import z9.drivers.korelock.api.om.LockSettings
import z9.drivers.korelock.om.KoreLockDoorDevModConfig
import z9.drivers.korelock.om.KoreLockNfc
import z9.drivers.korelock.om.KoreLockWakeWifi
import z9.om.Site
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.types.Door
import z9.om.dev.types.Controller
import z9.om.dev.state.DevAspectState
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class ImportTest {
    private fun lockWith(h: KoreLockHarness, model: String, settings: LockSettings): String {
        // The serial number and model code go in as a JSON fragment spliced into the device
        // report.
        val lockId = h.addLock("Front door", h.addLocation("HQ"), ""","serialNumber":"SN-1","modelCode":"$model"""")
        h.api.updateLockSettings(lockId, settings)
        return lockId
    }

    @Test
    fun `imports a remote lock as a door of a new site with its settings`() {
        KoreLockHarness().use { h ->
            val settings = LockSettings(
                autoLock = "enabled", autoLockTimeout = 10, manualAutoLockTimeout = 60, alarmTriggerTime = 30,
                heartbeatInterval = 600, keypadLockoutCount = 3, nfc = "always_on", wakeWifi = "heartbeat_interval",
                mute = true, wifiEnabled = true, programmingCode = "1234",
            )
            val lockId = lockWith(h, "deadbolt", settings)
            h.addController()
            h.startDriver()
            val door = h.awaitDoor(lockId)
            val locationId = h.api.getLockWithSettings(lockId)!!.lock.locationId
            assertEquals("Front door", door.name)
            assertEquals("SN-1", door.serialNum)
            // The model code "deadbolt" selects the deadbolt dev mod.
            assertEquals(DevMod.DOOR_KORELOCK_DEADBOLT, door.devMod)
            assertEquals("HQ", door.site!!.name)
            assertEquals(locationId, door.site!!.externalId)
            // An autoLockTimeout of 10 s becomes a strike time of 10 000 ms, and enabled auto-lock
            // gives CARD_ONLY_OR_UNIQUE_PIN as the default mode.
            assertEquals(10_000, door.doorConfig.strikeTime)
            assertEquals(CommonDoorModes.CARD_ONLY_OR_UNIQUE_PIN().doorModeName, door.doorConfig.defaultDoorMode.doorModeName)
            val config = door.devModConfig as KoreLockDoorDevModConfig
            // The nfc and wakeWifi strings map to the enum values whose apiValue they match.
            assertEquals(listOf<Any?>(60, 30, 600, 3, KoreLockNfc.ALWAYS_ON, KoreLockWakeWifi.HEARTBEAT_INTERVAL, true, true, "1234"),
                with(config) { listOf(manualAutoLockTimeout, alarmTriggerTime, heartbeatInterval, keypadLockoutCount, nfc, wakeWifi, mute, wifiEnabled, programmingCode) })
        }
    }

    @Test
    fun `out of range lock settings are clamped and the heartbeat rounded on import`() {
        KoreLockHarness().use { h ->
            val settings = LockSettings(autoLock = "disabled", autoLockTimeout = 2, manualAutoLockTimeout = 4000, alarmTriggerTime = 500, heartbeatInterval = 100)
            val lockId = lockWith(h, "lever", settings)
            h.addController()
            h.startDriver()
            val door = h.awaitDoor(lockId)
            // The autoLockTimeout of 2 s is raised to a strike time of 5 000 ms, and disabled
            // auto-lock gives FIRST_CRED_UNLOCK_CARD_ONLY.
            assertEquals(5_000, door.doorConfig.strikeTime)
            assertEquals(CommonDoorModes.FIRST_CRED_UNLOCK_CARD_ONLY().doorModeName, door.doorConfig.defaultDoorMode.doorModeName)
            val config = door.devModConfig as KoreLockDoorDevModConfig
            // manualAutoLockTimeout 4000 becomes 1800, alarmTriggerTime 500 becomes 120, and
            // heartbeatInterval 100 becomes 120.
            assertEquals(listOf(1800, 120, 120), listOf(config.manualAutoLockTimeout, config.alarmTriggerTime, config.heartbeatInterval))
        }
    }

    @Test
    fun `a local site named like the location takes its id instead of a new site`() {
        KoreLockHarness().use { h ->
            val siteUnid = h.tx { session ->
                session.save(Site().also { it.name = "HQ"; it.devPlatform = DevPlatform.KORELOCK }) as Int
            }
            val lockId = lockWith(h, "deadbolt", LockSettings())
            h.addController()
            h.startDriver()
            assertEquals(siteUnid, h.awaitDoor(lockId).site!!.unid)
            val sites = h.tx { it.createQuery("from Site", Site::class.java).list() }
            // Only one site exists afterwards, and it carries the location id.
            assertEquals(listOf(h.api.getLockWithSettings(lockId)!!.lock.locationId), sites.map { it.externalId })
        }
    }

    @Test
    fun `a door whose lock is gone remotely is deleted unless local door creation is allowed`() {
        KoreLockHarness().use { h ->
            val lockId = lockWith(h, "deadbolt", LockSettings())
            val controllerUnid = h.addController()
            // A door under the controller whose external id matches no lock in the cloud.
            val goneUnid = h.tx { session ->
                val door = Door().also {
                    it.name = "Gone"; it.externalId = "gone-lock"; it.devPlatform = DevPlatform.KORELOCK
                    it.physicalParent = session.get(Controller::class.java, controllerUnid)
                }
                session.save(door) as Int
            }
            h.globals.daemonConfig.koreLockDriverConfig.allowLocalDoorCreation = true
            h.startDriver()
            val polledUnid = h.awaitDoor(lockId).unid
            // Waits for a state poll of the imported door, so the driver is known to have passed
            // the import while the orphan door still exists.
            eventually("state polled") {
                h.tx { it.createQuery("from DevAspectState where devUnid = $polledUnid", DevAspectState::class.java).list() }.isNotEmpty()
            }
            assertNotNull(h.tx { it.get(Door::class.java, goneUnid) })
            h.globals.daemonConfig.koreLockDriverConfig.allowLocalDoorCreation = false
            // A restart reads the flag again, now false, and the orphan door is deleted.
            h.startDriver()
            eventually("door deleted") { h.tx { it.get(Door::class.java, goneUnid) } == null }
        }
    }
}
