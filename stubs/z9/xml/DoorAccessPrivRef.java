// Stands in for the daemon's DoorAccessPrivRef: a printable reference to a DoorAccessPriv.
package z9.xml;

import z9.om.cred.priv.DoorAccessPriv;

public class DoorAccessPrivRef extends ObjRef {
    public DoorAccessPrivRef(DoorAccessPriv o) {
        super("DoorAccessPriv", o.getUnid(), o.getName());
    }
}
