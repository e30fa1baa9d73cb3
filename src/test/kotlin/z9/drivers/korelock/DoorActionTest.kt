/*
 * Sends door actions through the driver and checks the cloud lock's state and event list; withDoor
 * supplies a started driver, the unid of the imported door and the lock id.
 */
package z9.drivers.korelock

import org.junit.jupiter.api.Test
import z9.drivers.apisync.KoreLockHarness
import z9.drivers.apisync.eventually
import z9.drivers.korelock.api.om.EventType
import z9.om.dev.DoorMode
import z9.om.dev.actions.DoorModeDevActionParams
import z9.om.dev.types.DoorModeStaticState
import kotlin.test.assertEquals

class DoorActionTest {
    private fun withDoor(block: (KoreLockHarness, Int, String) -> Unit) = KoreLockHarness().use { h ->
        val lockId = h.addLock("Front door", h.addLocation("HQ"))
        h.addController()
        h.startDriver()
        block(h, h.awaitDoor(lockId).unid, lockId)
    }

    private fun lockState(h: KoreLockHarness, lockId: String) = h.api.getLockWithSettings(lockId)!!.lock.state

    @Test
    fun `a momentary unlock unlocks the lock`() = withDoor { h, doorUnid, lockId ->
        h.driver!!.doorMomentaryUnlock(doorUnid)
        eventually("lock unlocked") { lockState(h, lockId) == "unlocked" }
    }

    @Test
    fun `door mode changes unlock and lock the lock, a locked mode is refused`() = withDoor { h, doorUnid, lockId ->
        fun mode(state: DoorModeStaticState) = h.driver!!.doorModeChange(doorUnid, DoorModeDevActionParams(DoorMode(state.name, state)))
        mode(DoorModeStaticState.UNLOCKED)
        eventually("lock unlocked") { lockState(h, lockId) == "unlocked" }
        // The LOCKED mode is refused, so the lock only locks on ACCESS_CONTROLLED; the two events,
        // newest first, show that the refused change sent nothing to the lock.
        mode(DoorModeStaticState.LOCKED)
        mode(DoorModeStaticState.ACCESS_CONTROLLED)
        eventually("lock locked") { lockState(h, lockId) == "locked" }
        assertEquals(listOf(EventType.LOCKED, EventType.UNLOCKED), h.api.getPageEvent(lockId, 1, 100).items.map { it.type })
    }
}
