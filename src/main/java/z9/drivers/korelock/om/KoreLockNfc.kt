package z9.drivers.korelock.om

/** A lock's NFC mode; apiValue is the LockSettings.nfc string. */
enum class KoreLockNfc(val apiValue: String) {
    /**
     * apiValue must match the lock's string exactly; import turns "always_on" into ALWAYS_ON.
     */
    ON_KEYPRESS("on_keypress"),
    OFF("off"),
    ALWAYS_ON("always_on"),
}
