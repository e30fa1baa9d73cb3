// Stands in for the daemon's NoObfuscate: marks a class the obfuscator must leave alone.
package z9.obfuscation;

@Target(AnnotationTarget.CLASS)
annotation class NoObfuscate(val reason: NoObfuscateReason)
