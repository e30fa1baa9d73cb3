// Stands in for the daemon's ActivityState: an input's activity.
package z9.om.dev.state;

public enum ActivityState {
    INACTIVE,
    ACTIVE
}
