// Stands in for the daemon's ActivityStateDelta: sets an input's activity.
package z9.db.devstatedelta;

import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

public class ActivityStateDelta extends DevStateDelta {
    private final ActivityState activityState;

    public ActivityStateDelta(DevAspect aspect, ActivityState activityState) {
        super(aspect);
        this.activityState = activityState;
    }

    @Override
    public void applyTo(DevAspectState state) {
        state.setState(activityState == null ? null : activityState.name());
    }
}
