// Stands in for the daemon's CookedValueDelta: sets an aspect's value in its display unit.
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

public class CookedValueDelta extends DevStateDelta {
    private final Double cookedValue;

    public CookedValueDelta(DevAspect aspect, Double cookedValue) {
        super(aspect);
        this.cookedValue = cookedValue;
    }

    @Override
    public void applyTo(DevAspectState state) {
        state.setCookedValue(cookedValue);
    }
}
