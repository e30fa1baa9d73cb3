// Stands in for the daemon's DoorRef: a printable reference to a Door.
package z9.xml;

import z9.om.dev.types.Door;

public class DoorRef extends ObjRef {
    private final String externalId;

    public DoorRef(Door o) {
        super("Door", o.getUnid(), o.getName());
        this.externalId = o.getExternalId();
    }

    public String getExternalId() {
        return externalId;
    }
}
