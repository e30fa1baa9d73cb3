// Stands in for the daemon's ApiSyncDriverBase.
package z9.drivers.apisync;

import io.ktor.client.network.sockets.ConnectTimeoutException;
import io.ktor.client.plugins.HttpRequestTimeoutException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.UnresolvedAddressException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.db.devstatedelta.CommStateDelta;
import z9.drivers.CommOfflineReasonException;
import z9.drivers.DriverBase;
import z9.drivers.SkipDomainObjectException;
import z9.drivers.UnconvertableDomainObjectException;
import z9.drivers.sync.SyncUpdateSpec;
import z9.meta.ObjectModel;
import z9.om.DomainObj;
import z9.om.dev.Dev;
import z9.om.dev.DevAuthenticationType;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.actions.DoorModeDevActionParams;
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams;
import z9.om.dev.state.CommOfflineReason;
import z9.om.dev.state.CommState;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Door;
import z9.om.sync.SyncObjSubType;
import z9.om.sync.SyncObjType;
import z9.om.sync.SyncStateElement;
import z9.webserver.HttpStatusCodeException;
import z9.xml.AccountRef;
import z9.xml.DevRef;

/**
 * Stands in for the daemon's ApiSyncDriverBase: the base of drivers that sync the database to a cloud API.
 * For every controller of the driver's platform it runs a loop on that controller's executor lane: connect
 * (doConnect, doLoadCache, doConnectSync), then each tick doMaintainConnect, the incremental sync of changed
 * objects, pollDevState, pollEvts and periodicSync at their intervals.
 *
 * @param <A>   the API client
 * @param <C>   the cache of remote objects
 * @param <D>   the domain-to-API converter
 * @param <SDI> the selective-delete iterator (not used by the stand-in)
 * @param <PE>  the event-poll iterator
 * @param <E>   the driver's own per-controller state
 */
public abstract class ApiSyncDriverBase<A, C, D, SDI, PE extends ApiSyncPollEvtsIterator, E> extends DriverBase {
    public static final boolean READ_ONLY = false;

    /** A controller's loop counts as stalled when it has not ticked for this long. */
    private static final long STALLED_LOOP_MS = 10 * 60 * 1000;

    private final DevPlatform driverDevPlatform;
    private final String driverName;
    private final DevMod controllerDevMod;
    private final SyncObjType[] syncObjTypes;
    private final Set<SyncObjSubType> syncObjSubTypes;
    private final Map<SyncObjType, Integer> maxSyncBatchSize;
    private final DevPlatform controllerDevPlatform;
    private final int periodicSyncIntervalMs;
    private final int devStatePollIntervalMs;
    protected final Logger logger;
    // Kept for the daemon's constructor; the stand-in does not act on these three.
    private final boolean selectiveDeleteEnabled;
    private final int executorQueueCapacity;
    private final Object selectiveDeleteIteratorFactory;

    private final long tickMs;
    private final long reconnectPauseMs;

    protected Z9DaemonGlobals daemonGlobals;
    protected DbFacade dbFacade;
    private ControllerExecutor executor;
    private final Map<Integer, ControllerState> controllerStates = new ConcurrentHashMap<>();

    public ApiSyncDriverBase(DevPlatform driverDevPlatform, String driverName, DevMod controllerDevMod,
                             SyncObjType[] syncObjTypes, Set<SyncObjSubType> syncObjSubTypes,
                             Map<SyncObjType, Integer> maxSyncBatchSize, DevPlatform controllerDevPlatform,
                             int periodicSyncIntervalMs, int devStatePollIntervalMs, Logger logger,
                             boolean selectiveDeleteEnabled, int executorQueueCapacity,
                             Object selectiveDeleteIteratorFactory) {
        this.driverDevPlatform = driverDevPlatform;
        this.driverName = driverName;
        this.controllerDevMod = controllerDevMod;
        this.syncObjTypes = syncObjTypes.clone();
        this.syncObjSubTypes = syncObjSubTypes;
        this.maxSyncBatchSize = maxSyncBatchSize == null ? Map.of() : maxSyncBatchSize;
        this.controllerDevPlatform = controllerDevPlatform;
        this.periodicSyncIntervalMs = periodicSyncIntervalMs;
        this.devStatePollIntervalMs = devStatePollIntervalMs;
        this.logger = logger;
        this.selectiveDeleteEnabled = selectiveDeleteEnabled;
        this.executorQueueCapacity = executorQueueCapacity;
        this.selectiveDeleteIteratorFactory = selectiveDeleteIteratorFactory;
        this.tickMs = Math.min(1000, devStatePollIntervalMs);
        this.reconnectPauseMs = Math.min(devStatePollIntervalMs, 5000);
    }

    // ------------------------------------------------------------------ lifecycle

    /** Keeps the globals and makes the executor; the controllers start with startControllers(). */
    public void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) {
        this.daemonGlobals = daemonGlobals;
        this.dbFacade = daemonGlobals.getDbFacade();
        this.executor = new ControllerExecutor(threadGroup, logger);
        logger.info(driverName + ": running");
    }

    public ControllerExecutor getExecutor() {
        return executor;
    }

    /** Starts a loop for every controller row of the controller platform that has none yet. */
    @SuppressWarnings("unchecked")
    public synchronized void startControllers() {
        if (executor == null) {
            throw new IllegalStateException(driverName + ": run() was not called");
        }
        Session session = dbFacade.openSessionNoCache();
        try {
            List<Controller> controllers = session.createCriteria(Controller.class)
                    .add(Restrictions.eq("devPlatform", controllerDevPlatform))
                    .addOrder(Order.asc("unid")).list();
            for (Controller controller : controllers) {
                if (controllerStates.containsKey(controller.getUnid())) {
                    continue;
                }
                ControllerState cs = new ControllerState(controller);
                controllerStates.put(cs.controllerUnid, cs);
                logger.info(cs.logPrefix + "starting controller loop");
                executor.schedule(cs.controllerUnid, cs.logPrefix, () -> tick(cs), 0);
            }
        } finally {
            DbFacade.closeSession(logger, session);
        }
    }

    /** Ends every controller loop and the executor's threads. */
    public void stop() {
        if (executor != null) {
            executor.stop();
        }
        logger.info(driverName + ": stopped");
    }

    /** Fails when run() was not called, the executor is stopped, or a controller's loop has stalled. */
    public void healthCheck() throws Exception {
        if (executor == null) {
            throw new IllegalStateException(driverName + ": run() was not called");
        }
        if (executor.isStopped()) {
            throw new IllegalStateException(driverName + ": executor stopped");
        }
        long now = System.currentTimeMillis();
        for (ControllerState cs : controllerStates.values()) {
            long sinceTick = now - cs.lastTickMillis;
            if (sinceTick > STALLED_LOOP_MS) {
                throw new IllegalStateException(cs.logPrefix + "controller loop has not ticked for " + sinceTick + " ms");
            }
        }
    }

    private void tick(ControllerState cs) {
        cs.lastTickMillis = System.currentTimeMillis();
        long delayMs;
        try {
            delayMs = cs.online ? connectedTick(cs) : connectTick(cs);
        } catch (Exception e) {
            logger.error(cs.logPrefix + "controller loop: " + e, e);
            delayMs = reconnectPauseMs;
        }
        cs.lastTickMillis = System.currentTimeMillis();
        if (cs.removed) {
            cs.online = false;
            controllerStates.remove(cs.controllerUnid, cs);
            logger.info(cs.logPrefix + "controller is no longer in the database, its loop ends");
            return;
        }
        if (!executor.isStopped()) {
            executor.schedule(cs.controllerUnid, cs.logPrefix, () -> tick(cs), delayMs);
        }
    }

    /** Not connected: connect, load the cache and run the connect sync. Returns the pause before the next tick. */
    private long connectTick(ControllerState cs) {
        if (!refreshFromDatabase(cs)) {
            return 0;
        }
        try {
            doConnect(cs);
        } catch (Exception e) {
            connectFailed(cs, "connect", e);
            return reconnectPauseMs;
        }
        cs.connectionAttempts = 0;
        setOnline(cs, true, null);
        try {
            doLoadCache(cs);
            doConnectSync(cs);
        } catch (Exception e) {
            connectFailed(cs, "connect sync", e);
            return reconnectPauseMs;
        }
        cs.lastDevStatePollMillis = 0;
        cs.lastEvtPollMillis = 0;
        cs.lastPeriodicSyncMillis = System.currentTimeMillis();
        return 0;
    }

    private void connectFailed(ControllerState cs, String what, Exception e) {
        cs.connectionAttempts++;
        String message = cs.logPrefix + what + " failed (attempt " + cs.connectionAttempts + "): " + e;
        if (cs.connectionAttempts == 1 && !isCommonException(e)) {
            logger.warn(message, e);
        } else {
            logger.warn(message);
        }
        setOnline(cs, false, commOfflineReasonOf(e));
    }

    /** Connected: one round of upkeep, sync and polls. Returns the pause before the next tick. */
    private long connectedTick(ControllerState cs) {
        try {
            doMaintainConnect(cs);
        } catch (Exception e) {
            warn(cs, "doMaintainConnect failed, going offline", e);
            setOnline(cs, false, commOfflineReasonOf(e));
            return reconnectPauseMs;
        }
        incrementalSync(cs);
        if (cs.removed) {
            return 0;
        }
        long now = System.currentTimeMillis();
        if (now - cs.lastDevStatePollMillis >= devStatePollIntervalMs) {
            cs.lastDevStatePollMillis = now;
            try {
                pollDevState(cs);
            } catch (Exception e) {
                warn(cs, "pollDevState", e);
            }
        }
        PE pollEvtsIterator = cs.pollEvtsIterator;
        boolean more = pollEvtsIterator != null && pollEvtsIterator.hasMore();
        if (more || now - cs.lastEvtPollMillis >= devStatePollIntervalMs) {
            if (!more) {
                cs.lastEvtPollMillis = now;
            }
            try {
                pollEvts(cs);
            } catch (Exception e) {
                warn(cs, "pollEvts", e);
            }
        }
        if (now - cs.lastPeriodicSyncMillis >= periodicSyncIntervalMs) {
            cs.lastPeriodicSyncMillis = now;
            try {
                periodicSync(cs);
            } catch (Exception e) {
                warn(cs, "periodicSync", e);
            }
        }
        return tickMs;
    }

    /** Reloads the connection fields from the controller row; false (and removed) when the row is gone. */
    private boolean refreshFromDatabase(ControllerState cs) {
        Session session = dbFacade.openSessionNoCache();
        try {
            Controller controller = session.get(Controller.class, cs.controllerUnid);
            if (controller == null) {
                cs.removed = true;
                return false;
            }
            cs.refresh(controller);
            return true;
        } finally {
            DbFacade.closeSession(logger, session);
        }
    }

    /** Records the state and writes the controller's COMM aspect when it changes. */
    private void setOnline(ControllerState cs, boolean online, CommOfflineReason reason) {
        cs.online = online;
        cs.commOfflineReason = online ? null : reason;
        CommState commState = online ? CommState.ONLINE : CommState.OFFLINE;
        if (commState == cs.writtenCommState) {
            return;
        }
        logger.info(cs.logPrefix + (online ? "online" : "offline" + (reason == null ? "" : " (" + reason + ")")));
        Session session = dbFacade.openSessionNoCache();
        try {
            Controller controller = session.get(Controller.class, cs.controllerUnid);
            if (controller != null) {
                dbFacade.changeDevAspectState(cs.logPrefix, session, controller, new CommStateDelta(commState));
                DbFacade.flushAndCommit(session);
            }
            cs.writtenCommState = commState;
        } catch (RuntimeException e) {
            logger.warn(cs.logPrefix + "writing COMM state " + commState + ": " + e, e);
        } finally {
            DbFacade.closeSession(logger, session);
        }
    }

    private static CommOfflineReason commOfflineReasonOf(Exception e) {
        return e instanceof CommOfflineReasonException ? ((CommOfflineReasonException) e).getCommOfflineReason() : null;
    }

    private void warn(ControllerState cs, String what, Exception e) {
        if (isCommonException(e)) {
            logger.warn(cs.logPrefix + what + ": " + e);
        } else {
            logger.warn(cs.logPrefix + what + ": " + e, e);
        }
    }

    // ------------------------------------------------------------------ incremental sync

    /** Syncs the objects that changed since their last sync, and deletes remotely those that are gone. */
    private void incrementalSync(ControllerState cs) {
        Session session = dbFacade.openSessionNoCache();
        try {
            if (session.get(Controller.class, cs.controllerUnid) == null) {
                cs.removed = true;
                return;
            }
            for (SyncObjType syncObjType : syncObjTypes) {
                session.clear();
                try {
                    syncObjType(cs, session, syncObjType);
                } catch (Exception e) {
                    warn(cs, "sync of " + syncObjType, e);
                }
            }
        } finally {
            DbFacade.closeSession(logger, session);
        }
    }

    private void syncObjType(ControllerState cs, Session session, SyncObjType type) {
        Map<Integer, SyncStateElement> states = new HashMap<>();
        for (SyncStateElement state : cs.syncStateTracker.getAll(session, type)) {
            if (state.getObjUnid() != null) {
                states.putIfAbsent(state.getObjUnid(), state);
            }
        }
        int maxBatch = maxSyncBatchSize.getOrDefault(type, Integer.MAX_VALUE);
        Set<SyncObjSubType> linked = buildLinkedSyncObjSubTypes(type);
        Set<Integer> present = new HashSet<>();
        List<ApiSyncTaskElement> updates = new ArrayList<>();
        List<ApiSyncTaskElement> deletes = new ArrayList<>();
        List<ApiSyncTaskElement> skipped = new ArrayList<>();

        for (Object obj : loadDomainObjects(cs, session, type)) {
            int unid = domainObj(obj).getUnid();
            present.add(unid);
            SyncStateElement state = states.get(unid);
            if ((state != null && Objects.equals(state.getObjVersion(), domainObj(obj).getVersion()))
                    || updates.size() >= maxBatch) {
                continue;
            }
            if (state == null) {
                state = new SyncStateElement();
                state.setControllerUnid(cs.controllerUnid);
                state.setSyncObjType(type);
                state.setObjUnid(unid);
            }
            ApiSyncTaskElement element = new ApiSyncTaskElement(state, type, type.getDomainClass(), unid, obj,
                    buildSyncUpdateSpecUpdate(linked, obj), state.getRemoteTag(), null, null);
            try {
                domain2ApiUpdate(cs, element, session);
                updates.add(element);
            } catch (SkipDomainObjectException | UnconvertableDomainObjectException e) {
                logger.debug(cs.logPrefix + "sync " + type + " unid=" + unid + ": " + e);
                skipped.add(element);
            } catch (Exception e) {
                warn(cs, "domain2ApiUpdate " + type + " unid=" + unid, e);
            }
        }

        for (SyncStateElement state : states.values()) {
            if (present.contains(state.getObjUnid()) || deletes.size() >= maxBatch) {
                continue;
            }
            ApiSyncTaskElement element = new ApiSyncTaskElement(state, type, type.getDomainClass(),
                    state.getObjUnid(), null, null, state.getRemoteTag(), null, null);
            try {
                domain2ApiDelete(cs, element, session);
                deletes.add(element);
            } catch (SkipDomainObjectException | UnconvertableDomainObjectException e) {
                logger.debug(cs.logPrefix + "sync " + type + " delete unid=" + state.getObjUnid() + ": " + e);
                skipped.add(element);
            } catch (Exception e) {
                warn(cs, "domain2ApiDelete " + type + " unid=" + state.getObjUnid(), e);
            }
        }

        if (!deletes.isEmpty() || !updates.isEmpty()) {
            logger.info(cs.logPrefix + "sync " + type + ": " + deletes.size() + " to delete, " + updates.size() + " to update");
        }
        // Deletes go first, so that a new object may take the name of one just deleted.
        if (!deletes.isEmpty()) {
            executeSyncTasks(cs, deletes);
        }
        if (!updates.isEmpty()) {
            executeSyncTasks(cs, updates);
        }
        if (!skipped.isEmpty()) {
            storeStates(cs, skipped);
        }
    }

    /** The objects of type that this controller syncs. */
    @SuppressWarnings("unchecked")
    private List<Object> loadDomainObjects(ControllerState cs, Session session, SyncObjType type) {
        Criteria criteria;
        if (type == SyncObjType.DEV) {
            criteria = session.createCriteria(Door.class)
                    .add(Restrictions.eq("physicalParent.unid", cs.controllerUnid));
        } else {
            criteria = session.createCriteria(type.getDomainClass());
            if (cs.accountRef != null) {
                if (type == SyncObjType.HOL) {
                    criteria.createAlias("holCal", "hc").add(Restrictions.eq("hc.account.unid", cs.accountRef.getUnid()));
                } else if (hasAccount(type.getDomainClass())) {
                    criteria.add(Restrictions.eq("account.unid", cs.accountRef.getUnid()));
                }
            }
        }
        // Eager collections are fetched by joins, which repeat the root rows.
        return criteria.addOrder(Order.asc("unid")).setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).list();
    }

    private static boolean hasAccount(Class<?> domainClass) {
        try {
            domainClass.getMethod("getAccount");
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** A synced entity (unid, version), unwrapped from its Hibernate proxy. */
    private static DomainObj domainObj(Object entity) {
        return ObjectModel.proxySafeCast(entity, DomainObj.class);
    }

    /**
     * Executes each element that has something to do, then postExecuteSyncTaskElements for those that did not
     * fail, then stores their sync states (a failed element is retried at a later sync).
     */
    protected void executeSyncTasks(ControllerState cs, List<ApiSyncTaskElement> taskElements) {
        List<ApiSyncTaskElement> done = new ArrayList<>();
        for (ApiSyncTaskElement element : taskElements) {
            if (element.getApiUpdate() != null || element.getApiDelete() != null) {
                try {
                    executeSyncTaskElement(cs, element);
                } catch (Exception e) {
                    warn(cs, "executeSyncTaskElement " + element.getSyncObjType() + " unid=" + element.getObjUnid(), e);
                    continue;
                }
            }
            done.add(element);
        }
        try {
            postExecuteSyncTaskElements(cs, done);
        } catch (Exception e) {
            warn(cs, "postExecuteSyncTaskElements", e);
        }
        storeStates(cs, done);
    }

    /**
     * For an element with an object: saves its state with the object's version and the remote tag the update
     * ended with. For an element without one: deletes its state row, if it has one.
     */
    private void storeStates(ControllerState cs, List<ApiSyncTaskElement> taskElements) {
        Session session = dbFacade.openSessionNoCache();
        try {
            DbFacade.beginTransactionIfNotActive(session);
            for (ApiSyncTaskElement element : taskElements) {
                SyncStateElement state = element.getSyncStateElement();
                if (element.getObj() != null) {
                    if (element.getObjUnid() < 0) {
                        continue;
                    }
                    if (state.getControllerUnid() == null) {
                        state.setControllerUnid(cs.controllerUnid);
                    }
                    if (state.getSyncObjType() == null) {
                        state.setSyncObjType(element.getSyncObjType());
                    }
                    if (state.getObjUnid() == null) {
                        state.setObjUnid(element.getObjUnid());
                    }
                    state.setObjVersion(domainObj(element.getObj()).getVersion());
                    SyncUpdateSpec spec = element.getSyncUpdateSpec();
                    if (spec != null && spec.getRemoteTag() != null) {
                        state.setRemoteTag(spec.getRemoteTag());
                    }
                    state.setUnid(((SyncStateElement) session.merge(state)).getUnid());
                } else if (state.getUnid() != null) {
                    SyncStateElement row = session.get(SyncStateElement.class, state.getUnid());
                    if (row != null) {
                        session.delete(row);
                    }
                }
            }
            DbFacade.flushAndCommit(session);
        } catch (RuntimeException e) {
            logger.warn(cs.logPrefix + "storing sync states: " + e, e);
        } finally {
            DbFacade.closeSession(logger, session);
        }
    }

    /** Marks the sync states of those objects stale, so that the next incremental sync takes them again. */
    protected void rewindObjVersionToForceSync(ControllerState cs, SyncObjType syncObjType, Set<Integer> unids) {
        Session session = dbFacade.openSessionNoCache();
        try {
            DbFacade.beginTransactionIfNotActive(session);
            int count = 0;
            for (Integer unid : unids) {
                SyncStateElement state = cs.syncStateTracker.getSyncStateElement_MatchingObjUnid(session, syncObjType, unid);
                if (state != null) {
                    state.setObjVersion(-1);
                    count++;
                }
            }
            DbFacade.flushAndCommit(session);
            logger.info(cs.logPrefix + "rewindObjVersionToForceSync: " + syncObjType + ": " + count + " of " + unids.size() + " marked for sync");
        } finally {
            DbFacade.closeSession(logger, session);
        }
    }

    protected SyncUpdateSpec buildSyncUpdateSpecUpdate(Set<SyncObjSubType> linkedSyncObjSubTypes, Object obj) {
        return new SyncUpdateSpec(linkedSyncObjSubTypes);
    }

    /** The driver's sub types that belong to syncObjType (named after it, e.g. CRED_DOOR for CRED). */
    protected Set<SyncObjSubType> buildLinkedSyncObjSubTypes(SyncObjType syncObjType) {
        Set<SyncObjSubType> result = EnumSet.noneOf(SyncObjSubType.class);
        for (SyncObjSubType subType : syncObjSubTypes) {
            if (subType.name().startsWith(syncObjType.name() + "_")) {
                result.add(subType);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ helpers for drivers

    /** True for the everyday failures of a network client: I/O, HTTP status, offline; also found in the causes. */
    public static boolean isCommonException(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof IOException || t instanceof HttpStatusCodeException
                    || t instanceof CommOfflineReasonException || t instanceof UnresolvedAddressException) {
                return true;
            }
        }
        return false;
    }

    /** TIMEOUT or UNREACHABLE when cause (or one of its causes) says so, else null. */
    protected CommOfflineReason toCommOfflineReason(Throwable cause) {
        for (Throwable t = cause; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof HttpRequestTimeoutException || t instanceof ConnectTimeoutException
                    || t instanceof SocketTimeoutException) {
                return CommOfflineReason.TIMEOUT;
            }
            if (t instanceof ConnectException || t instanceof UnknownHostException
                    || t instanceof NoRouteToHostException || t instanceof UnresolvedAddressException) {
                return CommOfflineReason.UNREACHABLE;
            }
        }
        return null;
    }

    protected ControllerState findControllerStateByUnid(int controllerUnid) {
        return controllerStates.get(controllerUnid);
    }

    protected ControllerState getOnlineControllerStateByUnid(int controllerUnid) {
        ControllerState cs = controllerStates.get(controllerUnid);
        if (cs == null) {
            throw new IllegalStateException("controllerUnid=" + controllerUnid + ": not a controller of " + driverName);
        }
        if (!cs.online) {
            throw new IllegalStateException(cs.logPrefix + "controller is offline");
        }
        return cs;
    }

    /** True when the door's physical parent is a controller of this driver's platform. */
    protected boolean doorServicedByThisDriver(Door door) {
        Dev parent = door.getPhysicalParent();
        if (parent == null) {
            return false;
        }
        Object real = ObjectModel.proxySafeCast(parent, Object.class);
        return real instanceof Controller && ((Controller) real).getDevPlatform() == controllerDevPlatform;
    }

    // ------------------------------------------------------------------ door actions, as the daemon's users ask

    /** A momentary unlock of the door, as a user asks for it. */
    public void doorMomentaryUnlock(int doorUnid) throws Exception {
        Session session = dbFacade.openSessionNoCache();
        try {
            Door door = session.get(Door.class, doorUnid);
            if (door == null) {
                throw new IllegalArgumentException("No Door with unid=" + doorUnid);
            }
            doorMomentaryUnlock_singleDev(new SessionHolder(session), door, new DoorMomentaryUnlockDevActionParams());
        } finally {
            DbFacade.closeSession(logger, session);
        }
    }

    /** A door mode change of the dev (a door, or a device with doors below it), as a user asks for it. */
    public void doorModeChange(int devUnid, DoorModeDevActionParams params) throws Exception {
        Session session = dbFacade.openSessionNoCache();
        try {
            Dev dev = session.get(Dev.class, devUnid);
            if (dev == null) {
                throw new IllegalArgumentException("No Dev with unid=" + devUnid);
            }
            doorModeChange(new SessionHolder(session), dev, params);
        } finally {
            DbFacade.closeSession(logger, session);
        }
    }

    // ------------------------------------------------------------------ hooks

    protected abstract void doConnect(ControllerState controllerState) throws Exception;

    protected void doMaintainConnect(ControllerState controllerState) throws Exception {
    }

    protected void doLoadCache(ControllerState controllerState) throws Exception {
    }

    protected void doConnectSync(ControllerState controllerState) throws Exception {
    }

    protected void periodicSync(ControllerState controllerState) throws Exception {
    }

    protected void pollDevState(ControllerState controllerState) throws Exception {
    }

    protected void pollEvts(ControllerState controllerState) throws Exception {
    }

    protected abstract void domain2ApiUpdate(ControllerState controllerState, ApiSyncTaskElement taskElement,
                                             Session session) throws Exception;

    protected abstract void domain2ApiDelete(ControllerState controllerState, ApiSyncTaskElement taskElement,
                                             Session session) throws Exception;

    protected abstract void executeSyncTaskElement(ControllerState controllerState, ApiSyncTaskElement taskElement)
            throws Exception;

    protected void postExecuteSyncTaskElements(ControllerState controllerState, List<ApiSyncTaskElement> taskElements)
            throws Exception {
    }

    protected void doorMomentaryUnlock_singleDev(SessionHolder sessionHolder, Door door,
                                                 DoorMomentaryUnlockDevActionParams params) throws Exception {
        throw new UnsupportedOperationException(driverName + ": door momentary unlock");
    }

    protected void doorModeChange(SessionHolder sessionHolder, Dev dev, DoorModeDevActionParams params) throws Exception {
        throw new UnsupportedOperationException(driverName + ": door mode change");
    }

    // ------------------------------------------------------------------ inner classes

    /** Runs periodicSync of the controller, when it is online. */
    public class PeriodicSyncTask implements Runnable {
        private final int controllerUnid;

        public PeriodicSyncTask(int controllerUnid) {
            this.controllerUnid = controllerUnid;
        }

        @Override
        public void run() {
            ControllerState cs = findControllerStateByUnid(controllerUnid);
            if (cs == null || !cs.online) {
                logger.debug("PeriodicSyncTask: controllerUnid=" + controllerUnid + " not online, skipping");
                return;
            }
            cs.lastPeriodicSyncMillis = System.currentTimeMillis();
            try {
                periodicSync(cs);
            } catch (Exception e) {
                warn(cs, "periodicSync", e);
            }
        }
    }

    /** What the driver knows of one controller: its row's connection fields, its live API objects and its state. */
    public class ControllerState {
        private final Integer controllerUnid;
        private final SyncStateTracker syncStateTracker;
        private volatile String logPrefix;
        private A api;
        private C cache;
        private D domain2api;
        private PE pollEvtsIterator;
        private E ext;
        private String controllerUuid;
        private DevRef controllerRef;
        private String controllerAddress;
        private Integer controllerPort;
        private boolean controllerDisableEncryption;
        private DevAuthenticationType controllerAuthenticationType;
        private String controllerUsername;
        private volatile String controllerPassword;
        private DevPlatform controllerDevPlatform;
        private volatile int connectionAttempts;
        private String defaultTimeZone;
        private AccountRef accountRef;
        private Integer nodeId;
        private volatile boolean removed;
        private volatile boolean online;
        private volatile CommOfflineReason commOfflineReason;

        // Loop bookkeeping.
        private volatile long lastTickMillis = System.currentTimeMillis();
        private long lastDevStatePollMillis;
        private long lastEvtPollMillis;
        private volatile long lastPeriodicSyncMillis;
        private CommState writtenCommState;

        ControllerState(Controller controller) {
            this.controllerUnid = controller.getUnid();
            this.syncStateTracker = new SyncStateTracker(controllerUnid);
            refresh(controller);
        }

        private void refresh(Controller controller) {
            logPrefix = DriverBase.logPrefix(controller);
            controllerUuid = controller.getUuid();
            controllerRef = new DevRef(controller);
            controllerAddress = controller.getAddress();
            controllerPort = controller.getPort();
            controllerDisableEncryption = controller.getDisableEncryption();
            controllerAuthenticationType = controller.getAuthenticationType();
            controllerUsername = controller.getUsername();
            controllerPassword = controller.getPassword();
            controllerDevPlatform = controller.getDevPlatform();
            String timeZone = controller.getTimeZone();
            defaultTimeZone = timeZone == null || timeZone.isBlank() ? ZoneId.systemDefault().getId() : timeZone;
            accountRef = controller.getAccount() == null ? null : new AccountRef(controller.getAccount().getUnid());
            nodeId = controller.getNode() == null ? null : controller.getNode().getUnid();
        }

        public String getLogPrefix() { return logPrefix; }
        public A getApi() { return api; }
        public void setApi(A api) { this.api = api; }
        public C getCache() { return cache; }
        public void setCache(C cache) { this.cache = cache; }
        public D getDomain2api() { return domain2api; }
        public void setDomain2api(D domain2api) { this.domain2api = domain2api; }
        public PE getPollEvtsIterator() { return pollEvtsIterator; }
        public void setPollEvtsIterator(PE pollEvtsIterator) { this.pollEvtsIterator = pollEvtsIterator; }
        public E getExt() { return ext; }
        public void setExt(E ext) { this.ext = ext; }
        public Integer getControllerUnid() { return controllerUnid; }
        public String getControllerUuid() { return controllerUuid; }
        public DevRef getControllerRef() { return controllerRef; }
        public String getControllerAddress() { return controllerAddress; }
        public Integer getControllerPort() { return controllerPort; }
        public boolean getControllerDisableEncryption() { return controllerDisableEncryption; }
        public DevAuthenticationType getControllerAuthenticationType() { return controllerAuthenticationType; }
        public String getControllerUsername() { return controllerUsername; }
        public String getControllerPassword() { return controllerPassword; }
        public void setControllerPassword(String controllerPassword) { this.controllerPassword = controllerPassword; }
        public DevPlatform getControllerDevPlatform() { return controllerDevPlatform; }
        public int getConnectionAttempts() { return connectionAttempts; }

        /** The controller's time zone id, else the JVM's. */
        public String getDefaultTimeZone() { return defaultTimeZone; }

        /** The controller's account, or null when it has none (then it syncs every account's objects). */
        public AccountRef getAccountRef() { return accountRef; }

        public SyncStateTracker getSyncStateTracker() { return syncStateTracker; }

        /** True once the controller's row is gone from the database. */
        public boolean getRemoved() { return removed; }

        public Integer getNodeId() { return nodeId; }
        public boolean isOnline() { return online; }

        /** Why the controller is offline, when known; null when online. */
        public CommOfflineReason getCommOfflineReason() { return commOfflineReason; }
    }
}
