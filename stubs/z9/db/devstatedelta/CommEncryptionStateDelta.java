// Stands in for the daemon's CommEncryptionStateDelta: sets whether a device's communication is encrypted.
package z9.db.devstatedelta;

import z9.om.dev.state.CommEncryptionState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.DevAspectState;

public class CommEncryptionStateDelta extends DevStateDelta {
    private final CommEncryptionState commEncryptionState;

    public CommEncryptionStateDelta(CommEncryptionState commEncryptionState) {
        super(DevAspect.COMM_ENCRYPTION);
        this.commEncryptionState = commEncryptionState;
    }

    @Override
    public void applyTo(DevAspectState state) {
        state.setState(commEncryptionState == null ? null : commEncryptionState.name());
    }
}
