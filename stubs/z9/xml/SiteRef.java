// Stands in for the daemon's SiteRef: a printable reference to a Site.
package z9.xml;

import z9.om.Site;

public class SiteRef extends ObjRef {
    public SiteRef(Site o) {
        super("Site", o.getUnid(), o.getName());
    }
}
