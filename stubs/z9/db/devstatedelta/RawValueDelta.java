// Stands in for the daemon's RawValueDelta: sets an aspect's value as the device gave it.
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

public class RawValueDelta extends DevStateDelta {
    private final Double rawValue;

    public RawValueDelta(DevAspect aspect, Double rawValue) {
        super(aspect);
        this.rawValue = rawValue;
    }

    @Override
    public void applyTo(DevAspectState state) {
        state.setRawValue(rawValue);
    }
}
