// Stands in for the daemon's SyncObjType: a kind of object a sync driver syncs, with its entity class.
package z9.om.sync;

import z9.om.Site;
import z9.om.cred.Cred;
import z9.om.cred.priv.Priv;
import z9.om.dev.Dev;
import z9.om.sched.Hol;
import z9.om.sched.HolCal;
import z9.om.sched.HolType;
import z9.om.sched.Sched;

public enum SyncObjType {
    SITE(Site.class),
    SCHED(Sched.class),
    HOL(Hol.class),
    HOLCAL(HolCal.class),
    HOL_TYPE(HolType.class),
    CRED(Cred.class),
    DEV(Dev.class),
    PRIV(Priv.class);

    private final Class<?> domainClass;

    SyncObjType(Class<?> domainClass) {
        this.domainClass = domainClass;
    }

    public Class<?> getDomainClass() {
        return domainClass;
    }
}
