// Stands in for the daemon's DoorAccessPrivRef: a printable reference to a DoorAccessPriv.
package z9.xml;

import z9.om.cred.priv.DoorAccessPriv;

public class DoorAccessPrivRef {
    private final Integer unid;
    private final String name;

    public DoorAccessPrivRef(DoorAccessPriv o) {
        this.unid = o.getUnid();
        this.name = o.getName();
    }

    public Integer getUnid() {
        return unid;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "DoorAccessPriv[unid=" + unid + ", name=" + name + "]";
    }
}
