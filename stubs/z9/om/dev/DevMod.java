// Stands in for the daemon's DevMod: the model of a device.
package z9.om.dev;

public enum DevMod {
    IO_CONTROLLER_KORELOCK_API,
    DOOR_KORELOCK,
    DOOR_KORELOCK_DEADBOLT,
    DOOR_KORELOCK_LEVER
}
