// Stands in for the daemon's HeadlessValidationMgr: whether validation may ask a user.
package z9.validation;

public final class HeadlessValidationMgr {
    private static volatile boolean headless;

    private HeadlessValidationMgr() {
    }

    public static void setHeadless(boolean headless) {
        HeadlessValidationMgr.headless = headless;
    }

    public static boolean isHeadless() {
        return headless;
    }
}
