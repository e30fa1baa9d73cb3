// Stands in for the daemon's EvtBuilder: an Evt being built before it is saved.
package z9.db;

import z9.om.evt.Evt;
import z9.xml.AccountRef;

public class EvtBuilder {
    private final Evt evt;

    public EvtBuilder(Evt evt) {
        this.evt = evt;
    }

    public Evt getEvt() {
        return evt;
    }

    public EvtBuilder evtAccountRef(AccountRef accountRef) {
        evt.setEvtAccountUnid(accountRef == null ? null : accountRef.getUnid());
        return this;
    }
}
