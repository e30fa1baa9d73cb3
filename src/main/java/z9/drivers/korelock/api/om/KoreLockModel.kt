package z9.drivers.korelock.api.om

import com.fasterxml.jackson.annotation.JsonValue

// The KoreLock cloud API's objects, exactly as they travel as JSON.

data class Location(
    val id: String?,
    val externalUuid: String?,
    val name: String,
    val address: String?,
    val timezone: String?,
)

/** A time of day range, "HH:mm" to "HH:mm". */
data class TimeInterval(val start: String, val end: String)

/** A date range, "yyyy-MM-dd" to "yyyy-MM-dd", both days included. */
data class DateInterval(val start: String, val end: String)

/** What a lock does at a time of day: "lock" or "unlock". */
data class ScheduledAction(val time: String, val action: String)

/** Intervals per weekday; the keys are "monday" … "sunday". */
data class WeekScheduleIntervals(val days: Map<String, List<TimeInterval>> = emptyMap())

/**
 * name and intervals are non-null, so an answer that lacks either fails to read.
 */
data class WeekSchedule(
    val id: String?,
    val externalUuid: String?,
    val name: String,
    val intervals: WeekScheduleIntervals,
)

/** Actions per weekday; the keys are "monday" … "sunday". */
data class ActionScheduleForDays(val days: Map<String, List<ScheduledAction>> = emptyMap())

data class ActionSchedule(
    val id: String?,
    val externalUuid: String?,
    val name: String,
    val schedule: ActionScheduleForDays,
)

/** Intervals per weekday in which auto-lock is on; the keys are "monday" … "sunday". */
data class AutoLockScheduleForDays(val days: Map<String, List<TimeInterval>> = emptyMap())

data class AutoLockSchedule(
    val id: String?,
    val externalUuid: String?,
    val name: String,
    val schedule: AutoLockScheduleForDays,
)

/** The normal and the inverted auto-lock schedule made from one sched; not an API resource of its own. */
data class AutoLockSchedulePair(
    val externalUuid: String?,
    val normal: AutoLockSchedule?,
    val inverted: AutoLockSchedule?,
)

data class HolidaySchedule(
    val id: String?,
    val externalUuid: String?,
    val name: String,
    val intervals: List<DateInterval>,
)

data class CredentialHolder(
    val id: String?,
    val externalUuid: String?,
    val name: String,
    val email: String?,
    val pin: String?,
    val cardNumber: String?,
    val weekScheduleId: String? = null,
    val holidayScheduleId: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
)

/** Access of a credential holder to a lock; the id stays out of equality, as grants built locally have none. */
data class Grant(
    val lockId: String,
    val weekScheduleId: String? = null,
    val holidayScheduleId: String? = null,
) {
    // Declared in the body, so equals, hashCode, toString and copy ignore it. A copy's id is null.
    var id: String? = null
}

/**
 * Defaults to empty, so an answer without grants reads as having none.
 */
data class CredentialHolderWithGrants(
    val credentialHolder: CredentialHolder,
    val grants: MutableList<Grant> = mutableListOf(),
)

/** A lock with its status as last reported; batteryVoltage in hundredths of a volt, wifiLevel 0..4. */
data class Lock(
    val id: String? = null,
    val name: String,
    val locationId: String,
    val serialNumber: String? = null,
    val modelCode: String? = null,
    val firmwareVersion: String? = null,
    val batteryVoltage: Int? = null,
    val powerLevel: Int? = null,
    val alive: Boolean? = null,
    val macAddress: String? = null,
    val state: String? = null,
    val wifiLevel: Int? = null,
    val connectedAt: String? = null,
)

/** A lock's settings; times in seconds. */
data class LockSettings(
    val autoLock: String? = null,
    val autoLockTimeout: Int? = null,
    val manualAutoLockTimeout: Int? = null,
    val alarmTriggerTime: Int? = null,
    val heartbeatInterval: Int? = null,
    val keypadLockoutCount: Int? = null,
    val keypadLockoutTime: Int? = null,
    val mute: Boolean? = null,
    val muteAlarm: Boolean? = null,
    val nfc: String? = null,
    val noEnterCode: Boolean? = null,
    val onlineAutoLock: Boolean? = null,
    val programmingCode: String? = null,
    val smartPinEnabled: Boolean? = null,
    val smartPinSeed: String? = null,
    val wakeWifi: String? = null,
    val wifiEnabled: Boolean? = null,
    val actionScheduleId: String? = null,
    val autoLockScheduleId: String? = null,
)

data class LockWithSettings(
    val lock: Lock,
    val settings: LockSettings,
)

/** A lock model; name is the code that Lock.modelCode carries. */
data class Model(val name: String, val pinCredential: Boolean?)

/**
 * Written and read by code, not by name. A code not listed here fails the read of the whole
 * answer, as the mapper does not map unknown values to null.
 */
enum class EventType(@get:JsonValue val code: String) {
    LOCKED("locked"),
    UNLOCKED("unlocked"),
    CREDENTIAL_UNLOCK("credential_unlock"),
    ACCESS_DENIED("access_denied"),
    LOW_BATTERY("low_battery"),
    BATTERY_REPLACED("battery_replaced"),
    WILDCARD("*");

    companion object {
        /** Subscribes a web hook to every event type that can be sent to it. */
        val WEB_HOOKABALE_WILDCARD: List<EventType> = listOf(WILDCARD)
    }
}

/** Something a lock reported; createdAt is an ISO-8601 instant. */
data class Event(
    val id: String,
    val lockId: String,
    val type: EventType,
    val createdAt: String,
    val credentialHolderId: String? = null,
)

data class ListMetadata(val hasMoreItems: Boolean, val page: Int, val perPage: Int)

data class ListResult(val items: List<Event>, val metadata: ListMetadata)

/**
 * subscribedEvents goes out as codes. WEB_HOOKABALE_WILDCARD gives ["*"].
 */
data class WebHook(
    val id: String?,
    val url: String,
    val enabled: Boolean,
    val subscribedEvents: List<EventType>,
)
