// Stands in for the daemon's DevType: the kind of a device.
package z9.om.dev;

public enum DevType {
    DOOR,
    DEV_GROUP,
    IO_CONTROLLER,
    NODE_DEV
}
