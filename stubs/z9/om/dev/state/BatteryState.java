// Stands in for the daemon's BatteryState: a device's battery.
package z9.om.dev.state;

public enum BatteryState {
    BATTERY_OK,
    BATTERY_LOW
}
