/*
 * Keeps mutable per-controller state for the driver: the access and refresh tokens as read from
 * the database, a flag for whether that read is still due, battery trackers per door unid, and a
 * cache of saved events. The getters hand out the live maps, so changes made through them land in
 * this object.
 */
package z9.drivers.korelock;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import z9.drivers.korelock.api.om.Event;
import z9.om.evt.Evt;

/** What the KoreLock driver keeps per controller across reconnects. */
public class KoreLockControllerStateExtension {
    /**
     * Volatile so a token written by one thread is seen by later readers without locking; the two
     * tokens are set separately, so a reader can see one updated before the other.
     */
    private volatile String accessTokenFromDb;
    private volatile String refreshTokenFromDb;
    /**
     * Starts true, so a new object reads the tokens from the database until a caller clears the
     * flag.
     */
    private volatile boolean loadTokensFromDb = true;
    private final Map<Integer, BatteryStateTracker> batteryStateTrackerByDoorUnid = new ConcurrentHashMap<>();
    /**
     * Weak keys let an entry go once its Event is no longer referenced elsewhere; WeakHashMap is
     * not thread-safe itself.
     */
    private final WeakHashMap<Event, Evt> savedEventsCache = new WeakHashMap<>();

    public String getAccessTokenFromDb() {
        return accessTokenFromDb;
    }

    public void setAccessTokenFromDb(String accessTokenFromDb) {
        this.accessTokenFromDb = accessTokenFromDb;
    }

    public String getRefreshTokenFromDb() {
        return refreshTokenFromDb;
    }

    public void setRefreshTokenFromDb(String refreshTokenFromDb) {
        this.refreshTokenFromDb = refreshTokenFromDb;
    }

    /** True until the tokens have been loaded from the database once. */
    public boolean getLoadTokensFromDb() {
        return loadTokensFromDb;
    }

    public void setLoadTokensFromDb(boolean loadTokensFromDb) {
        this.loadTokensFromDb = loadTokensFromDb;
    }

    public Map<Integer, BatteryStateTracker> getBatteryStateTrackerByDoorUnid() {
        return batteryStateTrackerByDoorUnid;
    }

    /** Events already saved, with their Evts; callers synchronize on it. */
    public WeakHashMap<Event, Evt> getSavedEventsCache() {
        return savedEventsCache;
    }
}
