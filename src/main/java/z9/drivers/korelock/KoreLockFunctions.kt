package z9.drivers.korelock

import java.util.Locale
import z9.om.cred.priv.DoorAccessPriv
import z9.om.dev.DevPlatform
import z9.om.sched.Sched

val ALL_KORELOCK_PLATFORMS: List<DevPlatform> = listOf(DevPlatform.KORELOCK)

const val KORELOCK_MAX_NAME_LENGTH = 255

// A synthetic UUID is "<marker>-8<owner>-8<source code>-<unid>": the first 12 hex digits are a fixed marker,
// owner and source code take 3 hex digits each (version and variant nibbles fixed at 8), the unid 12.
private const val SYNTHETIC_UUID_MARKER = "9e7a4b2c-1d3f"
/**
 * Only lowercase hex is listed, so callers must lowercase before matching.
 */
private val SYNTHETIC_UUID_REGEX = Regex("^$SYNTHETIC_UUID_MARKER-8([0-9a-f]{3})-8([0-9a-f]{3})-([0-9a-f]{12})$")
private val UUID_REGEX = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

/**
 * The external UUID of the KoreLock object made from the Z9 object [sourceUnid] of [source], for [owner]:
 * 0 the object itself (or an auto-lock schedule pair), 1 the pair's normal and 2 its inverted auto-lock schedule.
 */
fun toSyntheticUuid(owner: Int, sourceUnid: Int, source: KoreLockUuidSource): String {
    // Three hex digits hold at most 0xfff. A larger owner would print more digits and no longer
    // match SYNTHETIC_UUID_REGEX. Example: owner 5, unid 300 and CRED_HOLDER_FROM_Z9_CRED give
    // "9e7a4b2c-1d3f-8005-8005-00000000012c".
    require(owner in 0..0xfff) { "owner out of range: $owner" }
    // %x prints a negative Int as its unsigned value. Extracting that value would give more than
    // Int.MAX_VALUE and so null, so a negative unid could never round-trip.
    require(sourceUnid >= 0) { "negative unid: $sourceUnid" }
    return String.format(Locale.ROOT, "%s-8%03x-8%03x-%012x", SYNTHETIC_UUID_MARKER, owner, source.code, sourceUnid)
}

/** The unid in a synthetic UUID of any owner and source; null for any other string. */
fun extractUnidFromSyntheticUuid(uuid: String): Int? {
    // Lowercasing first lets uppercase hex match as well.
    val match = SYNTHETIC_UUID_REGEX.matchEntire(uuid.lowercase()) ?: return null
    // Twelve hex digits reach 2^48 - 1, so they are read as a Long and range-checked before
    // narrowing.
    val unid = match.groupValues[3].toLong(16)
    return if (unid <= Int.MAX_VALUE) unid.toInt() else null
}

/** The synthetic UUID of [owner] for the same unid as [externalUuid]; a foreign UUID comes back unchanged. */
fun getExternalUuidWithOwner(externalUuid: String, owner: Int, source: KoreLockUuidSource): String {
    // The owner and [source] given here replace the ones in the input UUID. Only the unid is kept.
    val unid = extractUnidFromSyntheticUuid(externalUuid) ?: return externalUuid
    return toSyntheticUuid(owner, unid, source)
}

fun isUuidStr(s: String): Boolean = UUID_REGEX.matches(s)

/**
 * A null platform is never in the list, so null gives false.
 */
fun isKoreLockPlatform(devPlatform: DevPlatform?): Boolean = devPlatform in ALL_KORELOCK_PLATFORMS

fun applyMinMax(value: Int?, min: Int, max: Int): Int? = value?.coerceIn(min, max)

// KoreLock takes heartbeat intervals (in seconds) of whole minutes from 1 to 60; null or <= 0 cannot be normalized.
fun normalizeHeartbeatInterval(heartbeatInterval: Int?): Int? {
    if (heartbeatInterval == null || heartbeatInterval <= 0) {
        return null
    }
    // Rounds to the nearest minute, with half up. Examples: 89 s gives 1 min and so 60. 90 s gives
    // 120. 10 s gives 0 min, raised to 1, so 60. 5000 s gives 83 min, capped to 3600.
    val minutes = heartbeatInterval / 60 + if (heartbeatInterval % 60 >= 30) 1 else 0
    return minutes.coerceIn(1, 60) * 60
}

/**
 * take counts UTF-16 chars, not code points.
 */
fun trimNameToKoreLockMax(name: String): String = name.take(KORELOCK_MAX_NAME_LENGTH)

/** [name], or else the first of "name (2)", "name (3)", … not in [existingNames], the base trimmed to stay <= 255. */
fun makeNameUnique(name: String, existingNames: Set<String>): String {
    if (name !in existingNames) {
        return name
    }
    var n = 2
    while (true) {
        val suffix = " ($n)"
        // The base is cut so that base plus suffix fits in 255. " (2)" is 4 characters, so the
        // base keeps at most 251. The loop ends because [existingNames] is finite.
        val candidate = name.take(KORELOCK_MAX_NAME_LENGTH - suffix.length) + suffix
        if (candidate !in existingNames) {
            return candidate
        }
        n++
    }
}

/** The unids of the Creds that hold [doorAccessPriv]. */
fun credUnidsReferencedByPriv(doorAccessPriv: DoorAccessPriv): Set<Int> =
    doorAccessPriv.creds.mapTo(LinkedHashSet()) { it.unid }

/** The unids of the Creds holding a door-access priv with [sched]. */
fun credUnidsReferencedBySched(sched: Sched): Set<Int> =
    sched.privs.flatMapTo(LinkedHashSet()) { priv -> priv.creds.map { it.unid } }

/** The unids of the Doors whose door-mode sched is [sched]. */
fun doorUnidsReferencedBySched(sched: Sched): Set<Int> =
    sched.doors.mapTo(LinkedHashSet()) { it.unid }
