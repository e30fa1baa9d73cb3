// Stands in for the daemon's BatteryStateDelta: sets a device's battery state.
package z9.db.devstatedelta;

import z9.om.dev.state.BatteryState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

public class BatteryStateDelta extends DevStateDelta {
    private final BatteryState batteryState;

    public BatteryStateDelta(BatteryState batteryState) {
        super(DevAspect.BATTERY);
        this.batteryState = batteryState;
    }

    @Override
    public void applyTo(DevAspectState state) {
        state.setState(batteryState == null ? null : batteryState.name());
    }
}
