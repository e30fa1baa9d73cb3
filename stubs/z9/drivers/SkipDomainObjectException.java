// Stands in for the daemon's SkipDomainObjectException: a domain object the remote side does not take.
package z9.drivers;

public class SkipDomainObjectException extends Exception {
    public SkipDomainObjectException(String message) {
        super(message);
    }
}
