// Stands in for the daemon's OAuth credentials of a controller: what a driver authenticates with.
package z9.drivers.apisync;

public class OauthAuthenticationCredentials {
    private final String clientId;
    private final String clientSecret;
    private final String authorizationCode;
    private final String redirectUri;

    public OauthAuthenticationCredentials(String clientId, String clientSecret, String authorizationCode, String redirectUri) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.authorizationCode = authorizationCode;
        this.redirectUri = redirectUri;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    /** The one-time code of the authorization-code flow, or null for the client-credentials flow. */
    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getRedirectUri() {
        return redirectUri;
    }
}
