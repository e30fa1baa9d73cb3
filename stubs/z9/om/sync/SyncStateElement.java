// Stands in for the daemon's SyncStateElement: what a driver last synced of one object to one controller.
package z9.om.sync;

import javax.persistence.*;

@Entity
public class SyncStateElement {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) private Integer unid;
    private Integer controllerUnid;
    @Enumerated(EnumType.STRING) private SyncObjType syncObjType;
    private Integer objUnid;
    private String remoteTag;
    private Integer objVersion;

    public Integer getUnid() {
        return unid;
    }

    public void setUnid(Integer unid) {
        this.unid = unid;
    }

    public Integer getControllerUnid() {
        return controllerUnid;
    }

    public void setControllerUnid(Integer controllerUnid) {
        this.controllerUnid = controllerUnid;
    }

    public SyncObjType getSyncObjType() {
        return syncObjType;
    }

    public void setSyncObjType(SyncObjType syncObjType) {
        this.syncObjType = syncObjType;
    }

    public Integer getObjUnid() {
        return objUnid;
    }

    public void setObjUnid(Integer objUnid) {
        this.objUnid = objUnid;
    }

    public String getRemoteTag() {
        return remoteTag;
    }

    public void setRemoteTag(String remoteTag) {
        this.remoteTag = remoteTag;
    }

    public Integer getObjVersion() {
        return objVersion;
    }

    public void setObjVersion(Integer objVersion) {
        this.objVersion = objVersion;
    }

}
