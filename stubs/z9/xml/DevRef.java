// Stands in for the daemon's DevRef: a printable reference to a Dev.
package z9.xml;

import z9.om.dev.Dev;

public class DevRef {
    private final Integer unid;
    private final String name;

    public DevRef(Dev o) {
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
        return "Dev[unid=" + unid + ", name=" + name + "]";
    }
}
