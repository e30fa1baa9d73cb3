// Stands in for the daemon's PrivType: the kind of a privilege.
package z9.om.cred.priv;

public enum PrivType {
    DOOR
}
