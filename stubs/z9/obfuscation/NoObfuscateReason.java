// Stands in for the daemon's NoObfuscateReason.
package z9.obfuscation;

public enum NoObfuscateReason {
    REFLECTION
}
