// Stands in for the daemon's SchedRef: a printable reference to a Sched.
package z9.xml;

import z9.om.sched.Sched;

public class SchedRef {
    private final Integer unid;
    private final String name;

    public SchedRef(Sched o) {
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
        return "Sched[unid=" + unid + ", name=" + name + "]";
    }
}
