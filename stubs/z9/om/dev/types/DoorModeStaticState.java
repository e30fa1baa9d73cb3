// Stands in for the daemon's DoorModeStaticState: whether a door mode keeps the door unlocked, locked or under access
// control.
package z9.om.dev.types;

public enum DoorModeStaticState {
    UNLOCKED,
    LOCKED,
    ACCESS_CONTROLLED
}
