package z9.drivers.korelock.om

/** When a lock wakes its Wi-Fi; apiValue is the LockSettings.wakeWifi string. */
enum class KoreLockWakeWifi(val apiValue: String) {
    /**
     * apiValue must match the lock's string exactly; import turns "heartbeat_interval" into
     * HEARTBEAT_INTERVAL.
     */
    USER_ACTION("user_action"),
    HEARTBEAT_INTERVAL("heartbeat_interval"),
    USER_ACTION_EXCEPT_MANUAL("user_action_except_manual"),
}
