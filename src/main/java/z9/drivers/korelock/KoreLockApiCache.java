/*
 * Holds one controller's KoreLock objects in memory, one Index per kind. load fills it in full
 * from the KoreLockApi, and create, update and delete calls then change single entries. Each Index
 * maps objects by id and, for kinds that have one, by external UUID, which is how CorrelationCache
 * finds the objects converted from Z9 objects. Every accessor is synchronized on the cache, so a
 * reader sees each kind either before or after a whole load, and list getters return copies that
 * later changes do not touch. The CorrelationCache it owns is not guarded by this lock and is
 * refilled through its own load.
 */
package z9.drivers.korelock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import org.slf4j.Logger;
import z9.drivers.korelock.api.KoreLockApi;
import z9.drivers.korelock.api.om.ActionSchedule;
import z9.drivers.korelock.api.om.AutoLockSchedule;
import z9.drivers.korelock.api.om.CredentialHolderWithGrants;
import z9.drivers.korelock.api.om.HolidaySchedule;
import z9.drivers.korelock.api.om.Location;
import z9.drivers.korelock.api.om.LockWithSettings;
import z9.drivers.korelock.api.om.Model;
import z9.drivers.korelock.api.om.WeekSchedule;
import z9.util.Logging;

/**
 * The KoreLock objects of one controller's account as last seen, indexed by id and by external UUID.
 * Lists are snapshots; all methods are synchronized.
 */
public class KoreLockApiCache {
    private static final Logger logger = Logging.getLogger(KoreLockApiCache.class);

    private final String logPrefix;
    private final CorrelationCache correlationCache = new CorrelationCache();
    private final Index<Location> locations = new Index<>(Location::getId, Location::getExternalUuid);
    private final Index<WeekSchedule> weekSchedules = new Index<>(WeekSchedule::getId, WeekSchedule::getExternalUuid);
    private final Index<ActionSchedule> actionSchedules = new Index<>(ActionSchedule::getId, ActionSchedule::getExternalUuid);
    private final Index<AutoLockSchedule> autoLockSchedules = new Index<>(AutoLockSchedule::getId, AutoLockSchedule::getExternalUuid);
    /**
     * Holiday schedules get no external UUID key, so getByExternalUuid never finds one.
     * CorrelationCache scans getAllHolidaySchedule instead.
     */
    private final Index<HolidaySchedule> holidaySchedules = new Index<>(HolidaySchedule::getId, o -> null);
    /**
     * Keyed by the id of the wrapped Lock, with no external UUID key.
     */
    private final Index<LockWithSettings> locksWithSettings = new Index<>(o -> o.getLock().getId(), o -> null);
    /**
     * Keyed by the credential holder's id and external UUID; the grants play no part in the keys.
     */
    private final Index<CredentialHolderWithGrants> credentialHoldersWithGrants = new Index<>(
            o -> o.getCredentialHolder().getId(), o -> o.getCredentialHolder().getExternalUuid());
    /**
     * Replaced as a whole under the lock; getAllModel hands out copies.
     */
    private List<Model> models = new ArrayList<>();

    public KoreLockApiCache(String logPrefix) {
        this.logPrefix = logPrefix;
    }

    /** Replaces everything with what the API has now; the correlation cache is left alone. */
    public void load(KoreLockApi api) {
        // All API calls run before the lock is taken, so slow fetches do not block readers, and a
        // fetch that throws leaves the cache as it was.
        List<Location> allLocation = api.getAllLocation();
        List<WeekSchedule> allWeekSchedule = api.getAllWeekSchedule();
        List<ActionSchedule> allActionSchedule = api.getAllActionSchedule();
        List<AutoLockSchedule> allAutoLockSchedule = api.getAllAutoLockSchedule();
        List<HolidaySchedule> allHolidaySchedule = api.getAllHolidaySchedule();
        List<LockWithSettings> allLockWithSettings = api.getAllLockWithSettings();
        List<CredentialHolderWithGrants> allCredentialHolderWithGrants = api.getAllCredentialHolderWithGrants();
        List<Model> allModel = api.getAllModel();
        // All kinds are swapped in one synchronized block, so no getter sees new locations next to
        // old locks.
        synchronized (this) {
            locations.replaceAll(allLocation);
            weekSchedules.replaceAll(allWeekSchedule);
            actionSchedules.replaceAll(allActionSchedule);
            autoLockSchedules.replaceAll(allAutoLockSchedule);
            holidaySchedules.replaceAll(allHolidaySchedule);
            locksWithSettings.replaceAll(allLockWithSettings);
            credentialHoldersWithGrants.replaceAll(allCredentialHolderWithGrants);
            models = new ArrayList<>(allModel);
        }
        // Sizes come from the fetched lists, not the indexes. An object whose id repeats is
        // counted twice here but kept once, as the last one.
        logger.info(logPrefix + "load: " + allLocation.size() + " locations, " + allWeekSchedule.size() + " week schedules, "
                + allActionSchedule.size() + " action schedules, " + allAutoLockSchedule.size() + " auto-lock schedules, "
                + allHolidaySchedule.size() + " holiday schedules, " + allLockWithSettings.size() + " locks, "
                + allCredentialHolderWithGrants.size() + " credential holders, " + allModel.size() + " models");
    }

    /**
     * Not synchronized, because the correlation cache keeps its state in concurrent maps and a
     * volatile list.
     */
    public CorrelationCache getCorrelationCache() {
        return correlationCache;
    }

    /**
     * A copy, so callers cannot change the cached list.
     */
    public synchronized List<Model> getAllModel() {
        return new ArrayList<>(models);
    }

    // Location

    public synchronized List<Location> getAllLocation() {
        return locations.all();
    }

    public synchronized Location getLocation(String id) {
        return locations.get(id);
    }

    public synchronized Location getLocationByExternalUuid(String externalUuid) {
        return locations.getByExternalUuid(externalUuid);
    }

    /**
     * Create and update both call put. Creating an id already present replaces the old object, and
     * updating an unknown id inserts it.
     */
    public synchronized void createLocation(Location o) {
        locations.put(o);
    }

    public synchronized void updateLocation(Location o) {
        locations.put(o);
    }

    /**
     * Removes by id and drops the external UUID entry only when that entry still points at this
     * object.
     */
    public synchronized void deleteLocation(String id) {
        locations.remove(id);
    }

    /**
     * Removes the object the external UUID points at, and removes its id entry only when that
     * entry is still the same object.
     */
    public synchronized void deleteLocationByExternalUuid(String externalUuid) {
        locations.removeByExternalUuid(externalUuid);
    }

    // WeekSchedule

    public synchronized List<WeekSchedule> getAllWeekSchedule() {
        return weekSchedules.all();
    }

    public synchronized WeekSchedule getWeekSchedule(String id) {
        return weekSchedules.get(id);
    }

    public synchronized WeekSchedule getWeekScheduleByExternalUuid(String externalUuid) {
        return weekSchedules.getByExternalUuid(externalUuid);
    }

    public synchronized void createWeekSchedule(WeekSchedule o) {
        weekSchedules.put(o);
    }

    public synchronized void updateWeekSchedule(WeekSchedule o) {
        weekSchedules.put(o);
    }

    public synchronized void deleteWeekSchedule(String id) {
        weekSchedules.remove(id);
    }

    public synchronized void deleteWeekScheduleByExternalUuid(String externalUuid) {
        weekSchedules.removeByExternalUuid(externalUuid);
    }

    // ActionSchedule

    public synchronized List<ActionSchedule> getAllActionSchedule() {
        return actionSchedules.all();
    }

    public synchronized ActionSchedule getActionSchedule(String id) {
        return actionSchedules.get(id);
    }

    public synchronized ActionSchedule getActionScheduleByExternalUuid(String externalUuid) {
        return actionSchedules.getByExternalUuid(externalUuid);
    }

    public synchronized void createActionSchedule(ActionSchedule o) {
        actionSchedules.put(o);
    }

    public synchronized void updateActionSchedule(ActionSchedule o) {
        actionSchedules.put(o);
    }

    public synchronized void deleteActionSchedule(String id) {
        actionSchedules.remove(id);
    }

    public synchronized void deleteActionScheduleByExternalUuid(String externalUuid) {
        actionSchedules.removeByExternalUuid(externalUuid);
    }

    // AutoLockSchedule (both halves of every pair)

    public synchronized List<AutoLockSchedule> getAllAutoLockSchedule() {
        return autoLockSchedules.all();
    }

    public synchronized AutoLockSchedule getAutoLockSchedule(String id) {
        return autoLockSchedules.get(id);
    }

    /**
     * Finds either half of a pair, since normal and inverted schedules each have their own
     * external UUID.
     */
    public synchronized AutoLockSchedule getAutoLockScheduleByExternalUuid(String externalUuid) {
        return autoLockSchedules.getByExternalUuid(externalUuid);
    }

    public synchronized void createAutoLockSchedule(AutoLockSchedule o) {
        autoLockSchedules.put(o);
    }

    public synchronized void updateAutoLockSchedule(AutoLockSchedule o) {
        autoLockSchedules.put(o);
    }

    public synchronized void deleteAutoLockSchedule(String id) {
        autoLockSchedules.remove(id);
    }

    public synchronized void deleteAutoLockScheduleByExternalUuid(String externalUuid) {
        autoLockSchedules.removeByExternalUuid(externalUuid);
    }

    // HolidaySchedule

    public synchronized List<HolidaySchedule> getAllHolidaySchedule() {
        return holidaySchedules.all();
    }

    public synchronized HolidaySchedule getHolidaySchedule(String id) {
        return holidaySchedules.get(id);
    }

    public synchronized void createHolidaySchedule(HolidaySchedule o) {
        holidaySchedules.put(o);
    }

    public synchronized void updateHolidaySchedule(HolidaySchedule o) {
        holidaySchedules.put(o);
    }

    public synchronized void deleteHolidaySchedule(String id) {
        holidaySchedules.remove(id);
    }

    // LockWithSettings, by lock id

    public synchronized List<LockWithSettings> getAllLockWithSettings() {
        return locksWithSettings.all();
    }

    /**
     * The key is the lock id taken from the wrapped Lock.
     */
    public synchronized LockWithSettings getLockWithSettings(String id) {
        return locksWithSettings.get(id);
    }

    public synchronized void createLockWithSettings(LockWithSettings o) {
        locksWithSettings.put(o);
    }

    public synchronized void updateLockWithSettings(LockWithSettings o) {
        locksWithSettings.put(o);
    }

    public synchronized void deleteLockWithSettings(String id) {
        locksWithSettings.remove(id);
    }

    // CredentialHolderWithGrants, by the credential holder's id and external UUID

    public synchronized List<CredentialHolderWithGrants> getAllCredentialHolderWithGrants() {
        return credentialHoldersWithGrants.all();
    }

    /**
     * The key is the credential holder's id; grant ids play no part.
     */
    public synchronized CredentialHolderWithGrants getCredentialHolderWithGrants(String id) {
        return credentialHoldersWithGrants.get(id);
    }

    public synchronized CredentialHolderWithGrants getCredentialHolderWithGrantsByExternalUuid(String externalUuid) {
        return credentialHoldersWithGrants.getByExternalUuid(externalUuid);
    }

    public synchronized void createCredentialHolderWithGrants(CredentialHolderWithGrants o) {
        credentialHoldersWithGrants.put(o);
    }

    public synchronized void updateCredentialHolderWithGrants(CredentialHolderWithGrants o) {
        credentialHoldersWithGrants.put(o);
    }

    public synchronized void deleteCredentialHolderWithGrants(String id) {
        credentialHoldersWithGrants.remove(id);
    }

    public synchronized void deleteCredentialHolderWithGrantsByExternalUuid(String externalUuid) {
        credentialHoldersWithGrants.removeByExternalUuid(externalUuid);
    }

    /** Objects of one kind by id, and by external UUID where they have one; put replaces by id or inserts. */
    private static final class Index<T> {
        /**
         * externalUuidOf may return null, and then the object has only an id entry.
         */
        private final Function<T, String> idOf;
        private final Function<T, String> externalUuidOf;
        /**
         * LinkedHashMap keeps all() in insertion order: API order after a load, with newly created
         * ids at the end. Replacing an existing id keeps its place in that order.
         */
        private final Map<String, T> byId = new LinkedHashMap<>();
        /**
         * Maps each external UUID to the object last put with it.
         */
        private final Map<String, T> byExternalUuid = new HashMap<>();

        Index(Function<T, String> idOf, Function<T, String> externalUuidOf) {
            this.idOf = idOf;
            this.externalUuidOf = externalUuidOf;
        }

        /**
         * Returns a copy, so callers may change or keep it while the index changes.
         */
        List<T> all() {
            return new ArrayList<>(byId.values());
        }

        T get(String id) {
            return byId.get(id);
        }

        T getByExternalUuid(String externalUuid) {
            return byExternalUuid.get(externalUuid);
        }

        /**
         * Clears both maps first, so objects missing from the new list vanish. With duplicate ids
         * in the list, the last one wins.
         */
        void replaceAll(List<T> objects) {
            byId.clear();
            byExternalUuid.clear();
            for (T o : objects) {
                put(o);
            }
        }

        void put(T o) {
            // An object without an id fails with NullPointerException, and nothing is stored.
            String id = Objects.requireNonNull(idOf.apply(o), "id");
            T old = byId.put(id, o);
            // The replaced object's external UUID is unmapped before the new one's is added. So
            // when an object under the same id changes from UUID U1 to U2, only U2 finds it.
            if (old != null) {
                unmapExternalUuid(old);
            }
            String externalUuid = externalUuidOf.apply(o);
            if (externalUuid != null) {
                // If an object with a different id already had this external UUID, the entry now
                // points at this one; the other stays reachable by id.
                byExternalUuid.put(externalUuid, o);
            }
        }

        void remove(String id) {
            T old = byId.remove(id);
            if (old != null) {
                unmapExternalUuid(old);
            }
        }

        void removeByExternalUuid(String externalUuid) {
            T old = byExternalUuid.remove(externalUuid);
            if (old != null) {
                String id = idOf.apply(old);
                // Only the same instance is removed, so an object put later under that id stays.
                if (byId.get(id) == old) {
                    byId.remove(id);
                }
            }
        }

        private void unmapExternalUuid(T old) {
            String externalUuid = externalUuidOf.apply(old);
            // This is an identity check: if another object has since taken the external UUID, that
            // mapping is kept.
            if (externalUuid != null && byExternalUuid.get(externalUuid) == old) {
                byExternalUuid.remove(externalUuid);
            }
        }
    }
}
