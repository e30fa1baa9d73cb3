// Stands in for the daemon's UnusedApiSyncSelectiveDeleteIterator: the type argument of a driver without a
// selective-delete iterator.
package z9.drivers.apisync;

public class UnusedApiSyncSelectiveDeleteIterator {
}
