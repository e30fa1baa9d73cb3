// Stands in for the daemon's CommState: whether a device communicates.
package z9.om.dev.state;

public enum CommState {
    ONLINE,
    OFFLINE
}
