// Stands in for the daemon's SchedRef: a printable reference to a Sched.
package z9.xml;

import z9.om.sched.Sched;

public class SchedRef extends ObjRef {
    public SchedRef(Sched o) {
        super("Sched", o.getUnid(), o.getName());
    }
}
