// Stands in for the daemon's KoreLock callback publisher settings: whether it runs and the URL the cloud calls back.
package z9.daemon;

public class KoreLockCallbackPublisherConfig {
    private boolean run;
    private String callbackUrl;

    public boolean isRun() {
        return run;
    }

    public void setRun(boolean run) {
        this.run = run;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }
}
