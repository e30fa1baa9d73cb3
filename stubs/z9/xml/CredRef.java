// Stands in for the daemon's CredRef: a printable reference to a Cred.
package z9.xml;

import z9.om.cred.Cred;

public class CredRef {
    private final Integer unid;
    private final String name;

    public CredRef(Cred o) {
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
        return "Cred[unid=" + unid + ", name=" + name + "]";
    }
}
