/*
 * Keeps, per Z9 object unid, the ids of the KoreLock objects converted from it, so that lock
 * settings and grants can refer to those objects by id. load queries the scheds and hol types of
 * an account and finds the matching objects in a KoreLockApiCache, either by a sync state remote
 * tag or by the external UUID that toSyntheticUuid builds from the same arguments the converter
 * uses. It builds fresh local maps and then merges them into the live ones with refill. The
 * getters hand out those live concurrent maps and a volatile list, so readers in other threads
 * need no lock and see new entries as soon as load writes them.
 */
package z9.drivers.korelock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import z9.db.DbFacade;
import z9.drivers.apisync.SyncStateTracker;
import z9.drivers.korelock.api.om.ActionSchedule;
import z9.drivers.korelock.api.om.AutoLockSchedule;
import z9.drivers.korelock.api.om.HolidaySchedule;
import z9.drivers.korelock.api.om.WeekSchedule;
import z9.om.sched.HolType;
import z9.om.sched.Sched;
import z9.om.sync.SyncStateElement;
import z9.util.Logging;

/**
 * Which KoreLock objects were made from which Z9 objects: per Sched unid the ids of its week schedule (schedMap),
 * action schedule and normal and inverted auto-lock schedules; the hol types and, per hol type bit, the id of the
 * holiday schedule made for it.
 */
public class CorrelationCache {
    private static final Logger logger = Logging.getLogger(CorrelationCache.class);

    /**
     * Maps Sched unid to week schedule id. An entry exists only for scheds whose week schedule was
     * found, so a missing key means none is known yet.
     */
    private final Map<Integer, String> schedMap = new ConcurrentHashMap<>();
    private final Map<Integer, String> actionScheduleMap = new ConcurrentHashMap<>();
    /**
     * Keyed by Sched unid. Normal and inverted are the two halves of one auto-lock schedule pair,
     * found under owners 1 and 2.
     */
    private final Map<Integer, String> autoLockScheduleMap_Normal = new ConcurrentHashMap<>();
    private final Map<Integer, String> autoLockScheduleMap_Inverted = new ConcurrentHashMap<>();
    private final Map<Integer, String> holTypesBitMaskMap = new ConcurrentHashMap<>();
    /**
     * load replaces this as a whole with an unmodifiable copy; it is volatile so other threads see
     * the new list without locking.
     */
    private volatile List<HolType> allHolTypes = Collections.emptyList();

    /**
     * Returns the live map, not a copy, so later loads change what a holder of it sees.
     */
    public Map<Integer, String> getSchedMap() {
        return schedMap;
    }

    public Map<Integer, String> getActionScheduleMap() {
        return actionScheduleMap;
    }

    public Map<Integer, String> getAutoLockScheduleMap_Normal() {
        return autoLockScheduleMap_Normal;
    }

    public Map<Integer, String> getAutoLockScheduleMap_Inverted() {
        return autoLockScheduleMap_Inverted;
    }

    /** The hol types of the account, by index. */
    public List<HolType> getAllHolTypes() {
        return allHolTypes;
    }

    /** A hol type's bit (1 << index) to the id of the HolidaySchedule made for that hol type. */
    public Map<Integer, String> getHolTypesBitMaskMap() {
        return holTypesBitMaskMap;
    }

    /** Refills everything from the scheds and hol types of the account (all of them when accountUnid is null). */
    @SuppressWarnings("unchecked")
    public void load(KoreLockApiCache cache, Session session, SyncStateTracker syncStateTracker, String logPrefix,
                     Integer accountUnid) {
        // With no account given the criteria has no restriction, so every Sched in the database is
        // taken.
        Criteria criteria = session.createCriteria(Sched.class);
        if (accountUnid != null) {
            criteria.add(Restrictions.eq("account.unid", accountUnid));
        }
        List<Sched> scheds = criteria.list();

        Map<Integer, String> newSchedMap = new HashMap<>();
        Map<Integer, String> newActionScheduleMap = new HashMap<>();
        Map<Integer, String> newAutoLockScheduleMap_Normal = new HashMap<>();
        Map<Integer, String> newAutoLockScheduleMap_Inverted = new HashMap<>();
        for (Sched sched : scheds) {
            int unid = sched.getUnid();

            String weekScheduleId = null;
            // The remote tag counts only when the API cache also holds a week schedule with that
            // id. A tag left by a schedule that is gone on the KoreLock side falls through to the
            // external UUID lookup.
            SyncStateElement syncStateElement = syncStateTracker.getPrimarySyncStateElement(session, sched);
            if (syncStateElement != null && syncStateElement.getRemoteTag() != null
                    && cache.getWeekSchedule(syncStateElement.getRemoteTag()) != null) {
                weekScheduleId = syncStateElement.getRemoteTag();
            } else {
                // Owner 0 with the week-schedule source is the same argument set
                // Domain2KoreLock.toWeekSchedule uses, so this finds the schedule converted from
                // this sched.
                WeekSchedule weekSchedule = cache.getWeekScheduleByExternalUuid(
                        KoreLockFunctionsKt.toSyntheticUuid(0, unid, KoreLockUuidSource.WEEK_SCHEDULE_FROM_Z9_SCHED));
                if (weekSchedule != null) {
                    weekScheduleId = weekSchedule.getId();
                }
            }
            putIfNotNull(newSchedMap, unid, weekScheduleId);

            ActionSchedule actionSchedule = cache.getActionScheduleByExternalUuid(
                    KoreLockFunctionsKt.toSyntheticUuid(0, unid, KoreLockUuidSource.ACTION_SCHEDULE_FROM_Z9_SCHED));
            putIfNotNull(newActionScheduleMap, unid, actionSchedule == null ? null : actionSchedule.getId());
            // Owners 1 and 2 match the normal and inverted halves that
            // Domain2KoreLock.toAutoLockSchedulePair builds.
            AutoLockSchedule normal = cache.getAutoLockScheduleByExternalUuid(
                    KoreLockFunctionsKt.toSyntheticUuid(1, unid, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED));
            putIfNotNull(newAutoLockScheduleMap_Normal, unid, normal == null ? null : normal.getId());
            AutoLockSchedule inverted = cache.getAutoLockScheduleByExternalUuid(
                    KoreLockFunctionsKt.toSyntheticUuid(2, unid, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED));
            putIfNotNull(newAutoLockScheduleMap_Inverted, unid, inverted == null ? null : inverted.getId());
        }

        List<HolType> holTypes = accountUnid == null
                ? DbFacade.getAllHolTypesAsList(session)
                : DbFacade.getAllHolTypesForAccountAsList(session, accountUnid);
        // KoreLockApiCache indexes holiday schedules by id only, so this map supplies the external
        // UUID lookup. Schedules lacking an id or an external UUID are left out, and a later
        // schedule with the same external UUID overwrites an earlier one.
        Map<String, String> holidayScheduleIdByExternalUuid = new HashMap<>();
        for (HolidaySchedule holidaySchedule : cache.getAllHolidaySchedule()) {
            if (holidaySchedule.getExternalUuid() != null && holidaySchedule.getId() != null) {
                holidayScheduleIdByExternalUuid.put(holidaySchedule.getExternalUuid(), holidaySchedule.getId());
            }
        }
        Map<Integer, String> newHolTypesBitMaskMap = new HashMap<>();
        for (HolType holType : holTypes) {
            String holidayScheduleId = holidayScheduleIdByExternalUuid.get(KoreLockFunctionsKt.toSyntheticUuid(
                    0, holType.getUnid(), KoreLockUuidSource.HOLIDAY_SCHEDULE_FROM_Z9_HOL_TYPE));
            // The key is the hol type's bit: index 0 gives 1 and index 3 gives 8. This is the same
            // bit that Sched intervals and hols carry in their holTypes masks.
            putIfNotNull(newHolTypesBitMaskMap, 1 << holType.getIndex(), holidayScheduleId);
        }

        // Every map is built before any live one is touched, so a query that fails above leaves
        // the previous contents in place.
        refill(schedMap, newSchedMap);
        refill(actionScheduleMap, newActionScheduleMap);
        refill(autoLockScheduleMap_Normal, newAutoLockScheduleMap_Normal);
        refill(autoLockScheduleMap_Inverted, newAutoLockScheduleMap_Inverted);
        refill(holTypesBitMaskMap, newHolTypesBitMaskMap);
        allHolTypes = Collections.unmodifiableList(new ArrayList<>(holTypes));

        // Counts are read from the live maps after refill, so they give entries found, not scheds
        // queried.
        logger.info(logPrefix + "CorrelationCache.load: accountUnid=" + accountUnid + ", scheds: " + scheds.size()
                + ", week schedules: " + schedMap.size() + ", action schedules: " + actionScheduleMap.size()
                + ", auto-lock schedules: " + autoLockScheduleMap_Normal.size() + " normal, "
                + autoLockScheduleMap_Inverted.size() + " inverted, hol types: " + holTypes.size()
                + ", holiday schedules: " + holTypesBitMaskMap.size());
    }

    private static void putIfNotNull(Map<Integer, String> map, int key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * Keys absent from contents are dropped, then every new pair is written over the old one. A
     * key present both before and after never vanishes, so a concurrent reader sees its old or its
     * new id but never a gap. The maps are refilled one at a time, so a reader may see one map
     * already new while another is still old.
     */
    private static void refill(Map<Integer, String> map, Map<Integer, String> contents) {
        map.keySet().retainAll(contents.keySet());
        map.putAll(contents);
    }
}
