// Stands in for the daemon's DevRef: a printable reference to a Dev.
package z9.xml;

import z9.om.dev.Dev;

public class DevRef extends ObjRef {
    public DevRef(Dev o) {
        super("Dev", o.getUnid(), o.getName());
    }
}
