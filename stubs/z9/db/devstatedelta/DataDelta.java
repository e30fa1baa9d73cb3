// Stands in for the daemon's DataDelta: sets an aspect's text.
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

public class DataDelta extends DevStateDelta {
    private final String data;

    public DataDelta(DevAspect aspect, String data) {
        super(aspect);
        this.data = data;
    }

    @Override
    public void applyTo(DevAspectState state) {
        state.setData(data);
    }
}
