package z9.drivers.korelock

/**
 * What a synthetic external UUID was made from. The code is written into the UUID, which is stored remotely,
 * so a constant's code never changes (the ordinal would change on reordering).
 */
enum class KoreLockUuidSource(val code: Int) {
    /**
     * Each code must be unique and within 0..0xfff, the three hex digits the UUID holds for it.
     */
    LOCATION_FROM_Z9_SITE(1),
    WEEK_SCHEDULE_FROM_Z9_SCHED(2),
    ACTION_SCHEDULE_FROM_Z9_SCHED(3),
    AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED(4),
    CRED_HOLDER_FROM_Z9_CRED(5),
    HOLIDAY_SCHEDULE_FROM_Z9_HOL_TYPE(6),
}
