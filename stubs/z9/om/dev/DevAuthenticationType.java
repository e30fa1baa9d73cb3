// Stands in for the daemon's DevAuthenticationType: how a controller authenticates.
package z9.om.dev;

public enum DevAuthenticationType {
    CLIENT_ID_SECRET,
    OAUTH
}
