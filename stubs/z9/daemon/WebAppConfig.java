// Stands in for the daemon's web application settings: the public URL the OAuth redirect is built from.
package z9.daemon;

public class WebAppConfig {
    private String publicUrl;

    public String getPublicUrl() {
        return publicUrl;
    }

    public void setPublicUrl(String publicUrl) {
        this.publicUrl = publicUrl;
    }
}
