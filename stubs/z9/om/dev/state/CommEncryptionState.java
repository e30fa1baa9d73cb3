// Stands in for the daemon's CommEncryptionState: whether a device's communication is encrypted.
package z9.om.dev.state;

public enum CommEncryptionState {
    ENCRYPTED
}
