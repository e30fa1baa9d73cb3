// Stands in for the daemon's UnconvertableDomainObjectException: a domain object that cannot be converted.
package z9.drivers;

public class UnconvertableDomainObjectException extends Exception {
    public UnconvertableDomainObjectException(String message) {
        super(message);
    }
}
