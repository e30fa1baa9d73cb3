package z9.drivers.korelock

import z9.drivers.apisync.ApiSyncPollEvtsIterator

/** Where an event poll round stands: the locks to poll, the current lock and its next page (Int.MAX_VALUE = lock done). */
class KoreLockPollEvtsIterator : ApiSyncPollEvtsIterator {
    val lockIds: MutableList<String> = mutableListOf()
    /**
     * Null before a round is set up. With lockId also null, hasMore answers false.
     */
    var lockIdsIterator: Iterator<String>? = null
    /**
     * 1-based, as getPageEvent takes it.
     */
    var page: Int = 1
    var lockId: String? = null

    /** True while the current lock has pages left or locks remain; does not advance. */
    override fun hasMore(): Boolean =
        (lockId != null && page != Int.MAX_VALUE) || (lockIdsIterator?.hasNext() == true)
}
