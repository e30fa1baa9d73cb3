// Stands in for the daemon's sync-state tracker: the SyncStateElements of one controller, in the database.
package z9.drivers.apisync;

import java.util.List;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import z9.meta.ObjectModel;
import z9.om.DomainObj;
import z9.om.sync.SyncObjType;
import z9.om.sync.SyncStateElement;

public class SyncStateTracker {
    private final Integer controllerUnid;

    public SyncStateTracker(Integer controllerUnid) {
        this.controllerUnid = controllerUnid;
    }

    public Integer getControllerUnid() {
        return controllerUnid;
    }

    /** The state of obj, an entity of one of the SyncObjTypes' domain classes. */
    public SyncStateElement getPrimarySyncStateElement(Session session, Object obj) {
        DomainObj unwrapped = ObjectModel.proxySafeCast(obj, DomainObj.class);
        for (SyncObjType syncObjType : SyncObjType.values()) {
            if (syncObjType.getDomainClass().isInstance(unwrapped)) {
                return getSyncStateElement_MatchingObjUnid(session, syncObjType, unwrapped.getUnid());
            }
        }
        throw new IllegalArgumentException("not a synced object: " + obj);
    }

    public SyncStateElement getSyncStateElement_MatchingObjUnid(Session session, SyncObjType syncObjType, int objUnid) {
        return first(session, syncObjType, "objUnid", objUnid);
    }

    public SyncStateElement getSyncStateElement_MatchingRemoteTag(Session session, SyncObjType syncObjType, String remoteTag) {
        return first(session, syncObjType, "remoteTag", remoteTag);
    }

    @SuppressWarnings("unchecked")
    public List<SyncStateElement> getAll(Session session, SyncObjType syncObjType) {
        return session.createCriteria(SyncStateElement.class)
                .add(Restrictions.eq("controllerUnid", controllerUnid))
                .add(Restrictions.eq("syncObjType", syncObjType)).list();
    }

    @SuppressWarnings("unchecked")
    private SyncStateElement first(Session session, SyncObjType syncObjType, String property, Object value) {
        List<SyncStateElement> list = session.createCriteria(SyncStateElement.class)
                .add(Restrictions.eq("controllerUnid", controllerUnid))
                .add(Restrictions.eq("syncObjType", syncObjType))
                .add(Restrictions.eq(property, value)).list();
        return list.isEmpty() ? null : list.get(0);
    }
}
