// Stands in for the daemon's device-state delta: a change to one aspect of a device's state.
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

public abstract class DevStateDelta {
    private final DevAspect aspect;

    protected DevStateDelta(DevAspect aspect) {
        this.aspect = aspect;
    }

    public DevAspect getAspect() {
        return aspect;
    }

    /** Writes this change into the aspect's stored state. */
    public abstract void applyTo(DevAspectState state);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + aspect + "]";
    }
}
