// Stands in for the daemon's DriverBase: what every driver shares.
package z9.drivers;

import z9.om.dev.Dev;

public abstract class DriverBase {
    /** The prefix of log lines about a controller. */
    public static String logPrefix(Dev controller) {
        return "[" + controller.getName() + " unid=" + controller.getUnid() + "] ";
    }
}
