package z9.drivers.korelock.api

/** A call to the KoreLock cloud that did not reach it or got no answer; the cause is the client's exception. */
class KoreLockApiInvocationException(message: String, cause: Throwable) : Exception(message, cause)
