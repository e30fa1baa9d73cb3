// Stands in for the daemon's configuration: the parts the KoreLock driver reads.
package z9.daemon;

public class DaemonConfig {
    private KoreLockDriverConfig koreLockDriverConfig = new KoreLockDriverConfig();
    private WebAppConfig webAppConfig = new WebAppConfig();
    private KoreLockCallbackPublisherConfig koreLockCallbackPublisherConfig = new KoreLockCallbackPublisherConfig();

    public KoreLockDriverConfig getKoreLockDriverConfig() {
        return koreLockDriverConfig;
    }

    public void setKoreLockDriverConfig(KoreLockDriverConfig koreLockDriverConfig) {
        this.koreLockDriverConfig = koreLockDriverConfig;
    }

    public WebAppConfig getWebAppConfig() {
        return webAppConfig;
    }

    public void setWebAppConfig(WebAppConfig webAppConfig) {
        this.webAppConfig = webAppConfig;
    }

    public KoreLockCallbackPublisherConfig getKoreLockCallbackPublisherConfig() {
        return koreLockCallbackPublisherConfig;
    }

    public void setKoreLockCallbackPublisherConfig(KoreLockCallbackPublisherConfig koreLockCallbackPublisherConfig) {
        this.koreLockCallbackPublisherConfig = koreLockCallbackPublisherConfig;
    }
}
