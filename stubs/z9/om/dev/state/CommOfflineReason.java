// Stands in for the daemon's CommOfflineReason: why a controller is offline.
package z9.om.dev.state;

public enum CommOfflineReason {
    AUTHENTICATION,
    TIMEOUT,
    UNREACHABLE
}
