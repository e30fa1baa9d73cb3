// Stands in for the daemon's DoorRef: a printable reference to a Door.
package z9.xml;

import z9.om.dev.types.Door;

public class DoorRef {
    private final Integer unid;
    private final String name;
    private final String externalId;

    public DoorRef(Door o) {
        this.unid = o.getUnid();
        this.name = o.getName();
        this.externalId = o.getExternalId();
    }

    public Integer getUnid() {
        return unid;
    }

    public String getName() {
        return name;
    }

    public String getExternalId() {
        return externalId;
    }

    @Override
    public String toString() {
        return "Door[unid=" + unid + ", name=" + name + "]";
    }
}
