// Stands in for the daemon's DevAspect: an aspect of a device's state.
package z9.om.dev.state;

public enum DevAspect {
    COMM,
    COMM_ENCRYPTION,
    BATTERY,
    SOFTWARE_VERSION,
    BATTERY_LEVEL,
    SERIAL_NUMBER,
    MAC_ADDRESS,
    DOOR_UNLOCKED,
    SIGNAL_QUALITY,
    LAST_COMM,
    EXTERNAL_0,
    EXTERNAL_1
}
