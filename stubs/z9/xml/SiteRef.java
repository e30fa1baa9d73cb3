// Stands in for the daemon's SiteRef: a printable reference to a Site.
package z9.xml;

import z9.om.Site;

public class SiteRef {
    private final Integer unid;
    private final String name;

    public SiteRef(Site o) {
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
        return "Site[unid=" + unid + ", name=" + name + "]";
    }
}
