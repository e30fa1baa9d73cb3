// Stands in for the daemon's poll-events iterator type: tells the daemon whether a driver's event poll has more to
// fetch now.
package z9.drivers.apisync;

public interface ApiSyncPollEvtsIterator {
    boolean hasMore();
}
