// Stands in for the daemon's DevPlatform: the platform a device or site belongs to.
package z9.om.dev;

public enum DevPlatform {
    KORELOCK
}
