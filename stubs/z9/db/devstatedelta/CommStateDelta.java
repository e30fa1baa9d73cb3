// Stands in for the daemon's CommStateDelta: sets whether a device communicates.
package z9.db.devstatedelta;

import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

public class CommStateDelta extends DevStateDelta {
    private final CommState commState;

    public CommStateDelta(CommState commState) {
        super(DevAspect.COMM);
        this.commState = commState;
    }

    @Override
    public void applyTo(DevAspectState state) {
        state.setState(commState == null ? null : commState.name());
    }
}
