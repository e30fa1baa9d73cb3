// Stands in for the daemon's SyncUpdateSpec: what one sync update covers, and the remote id it ends with.
package z9.drivers.sync;

import java.util.Set;
import z9.om.sync.SyncObjSubType;

public class SyncUpdateSpec {
    private final Set<SyncObjSubType> linkedSyncObjSubTypes;
    private String remoteTag;

    public SyncUpdateSpec(Set<SyncObjSubType> linkedSyncObjSubTypes) {
        this.linkedSyncObjSubTypes = linkedSyncObjSubTypes;
    }

    public Set<SyncObjSubType> getLinkedSyncObjSubTypes() {
        return linkedSyncObjSubTypes;
    }

    public String getRemoteTag() {
        return remoteTag;
    }

    public void setRemoteTag(String remoteTag) {
        this.remoteTag = remoteTag;
    }

    @Override
    public String toString() {
        return "SyncUpdateSpec[remoteTag=" + remoteTag + "]";
    }
}
