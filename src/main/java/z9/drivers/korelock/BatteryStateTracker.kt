package z9.drivers.korelock

import org.hibernate.Session
import org.hibernate.criterion.Order
import org.hibernate.criterion.Restrictions
import z9.db.DbFacade
import z9.db.devstatedelta.BatteryStateDelta
import z9.om.dev.state.BatteryState
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.util.Logging
import z9.xml.DoorRef

/** The battery state of one KoreLock door, as its battery Evts tell it. */
class BatteryStateTracker(private val doorRef: DoorRef, private val logPrefix: String) {
    /** Null while no battery Evt of the door is known. */
    @Volatile
    var batteryState: BatteryState? = null
        private set

    /** Starts from the door's latest battery Evt. */
    fun init(session: Session) {
        // Ordered by date and then unid, both descending, so the latest Evt wins and a tie on date
        // goes to the higher unid. Only battery codes are queried, so no other Evt can decide the
        // start state.
        val latest = session.createCriteria(Evt::class.java)
            .add(Restrictions.eq("devUnid", doorRef.unid))
            .add(Restrictions.`in`("evtCode", EVT_CODE_TO_BATTERY_STATE.keys))
            .addOrder(Order.desc("date"))
            .addOrder(Order.desc("unid"))
            .setMaxResults(1)
            .list()
            .firstOrNull() as Evt?
        batteryState = latest?.let { EVT_CODE_TO_BATTERY_STATE[it.evtCode] }
        if (logger.isDebugEnabled) {
            logger.debug(logPrefix + "init: " + this)
        }
    }

    /** Takes in a newly saved Evt of the door; true when it changed the battery state. */
    fun update(evt: Evt): Boolean {
        // Evts without a battery code leave the state as it is and count as no change.
        val newState = EVT_CODE_TO_BATTERY_STATE[evt.evtCode] ?: return false
        // A repeat of the known state is no change. For example, BATTERY_LOW after BATTERY_LOW
        // returns false.
        if (newState == batteryState) {
            return false
        }
        batteryState = newState
        return true
    }

    /** Writes the battery state to the door's state, committing only a transaction begun here. */
    fun report(dbFacade: DbFacade, session: Session) {
        // Nothing is written while no battery state is known.
        val state = batteryState ?: return
        val door: Door? = session.get(Door::class.java, doorRef.unid)
        if (door == null) {
            logger.warn(logPrefix + "report: no longer in database: " + doorRef)
            return
        }
        // Inside a caller's transaction the change joins it, and the caller commits it.
        val began = !DbFacade.transactionActive(session)
        if (began) {
            session.beginTransaction()
        }
        dbFacade.changeDevAspectState(logPrefix, session, door, BatteryStateDelta(state))
        if (began) {
            DbFacade.flushAndCommit(session)
        }
    }

    override fun toString(): String = "BatteryStateTracker[door=$doorRef, batteryState=$batteryState]"

    companion object {
        private val logger = Logging.getLogger(BatteryStateTracker::class.java)

        private val EVT_CODE_TO_BATTERY_STATE = mapOf(
            "BATTERY_LOW" to BatteryState.BATTERY_LOW,
            "BATTERY_OK" to BatteryState.BATTERY_OK,
        )
    }
}
