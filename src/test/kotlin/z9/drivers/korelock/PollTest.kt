/*
 * Tests what the driver's polling writes locally. The state poll turns a lock's status into
 * DevAspectState rows of its door and picks up locks added later. The event poll saves each cloud
 * event once as an Evt, across pages, locks and restarts, and logs failures. The lock's status or
 * events are set through the device side before or after the driver starts, then the database is
 * polled.
 */
package z9.drivers.korelock

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Test
import z9.drivers.apisync.KoreLockHarness
import z9.drivers.apisync.eventually
import z9.om.cred.Cred
import z9.om.dev.state.DevAspect
import z9.om.dev.state.DevAspectState
import z9.om.evt.Evt
import kotlin.test.assertEquals

class PollTest {
    /**
     * Rows are keyed by aspect; associateBy keeps the last row if an aspect occurred twice.
     */
    private fun aspects(h: KoreLockHarness, devUnid: Int): Map<DevAspect, DevAspectState> =
        h.tx { it.createQuery("from DevAspectState where devUnid = $devUnid", DevAspectState::class.java).list() }
            .associateBy { it.aspect }

    private fun evts(h: KoreLockHarness): List<Evt> = h.tx { it.createQuery("from Evt", Evt::class.java).list() }

    @Test
    fun `the state poll writes the lock's status to the door's aspects`() {
        KoreLockHarness().use { h ->
            val status = ""","alive":true,"state":"unlocked","wifiLevel":3,"batteryVoltage":600,"powerLevel":80"""
            val lockId = h.addLock("Front door", h.addLocation("HQ"), status)
            h.addController()
            h.startDriver()
            val unid = h.awaitDoor(lockId).unid
            // A batteryVoltage of 600 shows as "6.0 V" on EXTERNAL_0; waiting for it means the
            // whole status poll has been written.
            eventually("aspects written") { aspects(h, unid)[DevAspect.EXTERNAL_0]?.data == "6.0 V" }
            val aspects = aspects(h, unid)
            assertEquals("ONLINE", aspects[DevAspect.COMM]!!.state)
            assertEquals("ACTIVE", aspects[DevAspect.DOOR_UNLOCKED]!!.state)
            // wifiLevel 3 is kept as the raw value with 75.0 as the cooked one, while powerLevel
            // 80 goes straight to the battery level.
            assertEquals(3.0 to 75.0, aspects[DevAspect.SIGNAL_QUALITY]!!.let { it.rawValue to it.cookedValue })
            assertEquals(80.0, aspects[DevAspect.BATTERY_LEVEL]!!.cookedValue)
            assertEquals("BATTERY_OK", aspects[DevAspect.BATTERY]!!.state)
        }
    }

    @Test
    fun `a lock added after connect is imported by the sync the state poll starts`() {
        KoreLockHarness().use { h ->
            val location = h.addLocation("HQ")
            val first = h.addLock("Front door", location)
            h.addController()
            h.startDriver()
            h.awaitDoor(first)
            // The second lock exists only after the driver connected and is imported by a later
            // sync.
            h.awaitDoor(h.addLock("Back door", location))
        }
    }

    @Test
    fun `events are saved once, a credential unlock also for its cred, a low battery sets the battery aspect`() {
        KoreLockHarness().use { h ->
            val lockId = h.addLock("Front door", h.addLocation("HQ"), ""","batteryVoltage":600""")
            // A cred with a pin, so the sync makes it a credential holder whose cloud id the
            // unlock event can name.
            val credUnid = h.tx { it.save(Cred().also { cred -> cred.name = "Ann"; cred.pin = "1234" }) as Int }
            h.addController()
            h.startDriver()
            val doorUnid = h.awaitDoor(lockId).unid
            eventually("credential holder synced") { h.api.allCredentialHolderWithGrants.isNotEmpty() }
            eventually("battery ok") { aspects(h, doorUnid)[DevAspect.BATTERY]?.state == "BATTERY_OK" }
            h.postEvent(lockId, "credential_unlock", h.api.allCredentialHolderWithGrants.single().credentialHolder.id)
            h.postEvent(lockId, "low_battery")
            eventually("battery low") { aspects(h, doorUnid)[DevAspect.BATTERY]?.state == "BATTERY_LOW" }
            h.postEvent(lockId, "locked")
            // DOOR_LOCKED is posted last, so once it is saved the earlier events have been polled
            // too.
            eventually("later event saved") { evts(h).any { it.evtCode == "DOOR_LOCKED" } }
            val evts = evts(h)
            // Sorted, so order does not matter; the exact list shows that the credential unlock
            // gives one event for the door and one for the cred, and that nothing is saved twice.
            assertEquals(listOf("BATTERY_LOW", "CRED_DOOR_ACCESS_GRANTED", "DOOR_ACCESS_GRANTED", "DOOR_LOCKED"), evts.map { it.evtCode }.sorted())
            assertEquals(credUnid, evts.single { it.evtCode == "CRED_DOOR_ACCESS_GRANTED" }.credUnid)
        }
    }

    @Test
    fun `events of two locks beyond one page are all saved once, also after a restart`() {
        KoreLockHarness().use { h ->
            val location = h.addLocation("HQ")
            val a = h.addLock("A", location)
            val b = h.addLock("B", location)
            // 105 events on one lock go beyond one page, and the second lock's events must not be
            // lost behind them.
            repeat(105) { h.postEvent(a, "locked") }
            repeat(2) { h.postEvent(b, "unlocked") }
            h.addController()
            h.startDriver()
            eventually("all events saved") { evts(h).size >= 107 }
            h.postEvent(a, "access_denied")
            h.postEvent(b, "access_denied")
            // The restart must save only the two new events: 109 in total, with no external id
            // twice.
            h.startDriver()
            eventually("new events saved") { evts(h).count { it.evtCode == "DOOR_ACCESS_DENIED" } == 2 }
            val ids = evts(h).map { it.externalId }
            assertEquals(109, ids.size)
            assertEquals(ids.size, ids.toSet().size)
        }
    }

    @Test
    fun `a failed event poll is logged`() {
        KoreLockHarness().use { h ->
            val lockId = h.addLock("Front door", h.addLocation("HQ"))
            h.addController()
            h.startDriver()
            h.awaitDoor(lockId)
            val err = System.err
            val log = ByteArrayOutputStream()
            // System.err is captured so the log can be searched, and restored in finally even if
            // the wait fails.
            System.setErr(PrintStream(log, true))
            try {
                // With the cloud stopped, the next event poll fails and must log a line with
                // "pollEvts: ".
                h.cloud.stop()
                eventually("event poll failure logged") { "pollEvts: " in log.toString() }
            } finally {
                System.setErr(err)
            }
        }
    }
}
