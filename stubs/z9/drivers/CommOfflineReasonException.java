// Stands in for the daemon's CommOfflineReasonException: a connect failure with the reason to show.
package z9.drivers;

import z9.om.dev.state.CommOfflineReason;

public class CommOfflineReasonException extends Exception {
    private final CommOfflineReason commOfflineReason;

    public CommOfflineReasonException(CommOfflineReason commOfflineReason, Throwable cause) {
        super(commOfflineReason + ": " + cause, cause);
        this.commOfflineReason = commOfflineReason;
    }

    public CommOfflineReason getCommOfflineReason() {
        return commOfflineReason;
    }
}
