package z9.drivers.korelock.om

import z9.om.dev.DevModConfig
import z9.om.dev.types.Door

/** The KoreLock settings of a door that have no place in its DoorConfig, as in LockSettings; null = not known. */
class KoreLockDoorDevModConfig(door: Door) : DevModConfig(door) {
    var alarmTriggerTime: Int? = null
    var keypadLockoutCount: Int? = null
    var keypadLockoutTime: Int? = null
    var heartbeatInterval: Int? = null
    var mute: Boolean? = null
    var muteAlarm: Boolean? = null
    var nfc: KoreLockNfc? = null
    var noEnterCode: Boolean? = null
    var onlineAutoLock: Boolean? = null
    var programmingCode: String? = null
    var smartPinEnabled: Boolean? = null
    var smartPinSeed: String? = null
    var wakeWifi: KoreLockWakeWifi? = null
    var wifiEnabled: Boolean? = null
    /**
     * Import clamps this to at most 1800, so a lock's 4000 arrives as 1800.
     */
    var manualAutoLockTimeout: Int? = null

    companion object {
        /**
         * The version of this class's serialized form; change it only when a field change keeps
         * older serialized configs from being read.
         */
        private const val serialVersionUID = 1L
    }
}
