// Stands in for the daemon's SyncObjSubType: a kind of object linked to a synced one.
package z9.om.sync;

public enum SyncObjSubType {
    CRED_DOOR,
    PRIV_DOOR,
    DATA_FORMAT_BINARY,
    DATA_LAYOUT_BASIC,
    DEV_DOOR
}
