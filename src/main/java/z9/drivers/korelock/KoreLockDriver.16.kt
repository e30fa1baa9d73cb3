package z9.drivers.korelock

import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.korelock.api.KoreLockApi
import z9.drivers.korelock.api.om.WeekSchedule
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Suppress("ClassName")
class KoreLockDriver :
    ApiSyncDriverBase<KoreLockApi, KoreLockApiCache, Domain2KoreLock, UnusedApiSyncSelectiveDeleteIterator, KoreLockPollEvtsIterator, KoreLockControllerStateExtension>() {
    // Maps week schedules to the API and the cache.
    inner class SyncAdapter_WeekSchedule :
        SyncAdapter<WeekSchedule>(WeekSchedule::class.java) {
        override fun getId(o: WeekSchedule) = o.id!!

        override fun getExternalUuid(o: WeekSchedule) = o.externalUuid

        override fun toSyntheticUuid(sourceUnid: Int) =
            z9.drivers.korelock.toSyntheticUuid(
                0,
                sourceUnid,
                KoreLockUuidSource.WEEK_SCHEDULE_FROM_Z9_SCHED,
            )

        override fun createCopyWithId(
            id: String?,
            o: WeekSchedule,
        ) = WeekSchedule(id, o.externalUuid, o.name, o.intervals)

        override fun cacheGet(
            cache: KoreLockApiCache,
            id: String,
        ) = cache.getWeekSchedule(id)

        override fun cacheGetByExternalUuid(
            cache: KoreLockApiCache,
            externalUuid: String,
        ) = cache.getWeekScheduleByExternalUuid(externalUuid)

        override fun cacheGetAll(cache: KoreLockApiCache) = cache.getAllWeekSchedule()

        override fun apiGet(
            api: KoreLockApi,
            id: String,
        ) = api.getWeekSchedule(id)

        override fun apiGetByExternalUuid(
            api: KoreLockApi,
            externalUuid: String,
        ) = api.getWeekScheduleByExternalUuid(externalUuid)

        override fun apiUpdate(
            api: KoreLockApi,
            id: String,
            o: WeekSchedule,
        ) = api.updateWeekSchedule(id, o)

        override fun apiUpdateByExternalUuid(
            api: KoreLockApi,
            externalUuid: String,
            o: WeekSchedule,
        ) = api.updateWeekScheduleByExternalUuid(externalUuid, o)

        override fun cacheUpdate(
            cache: KoreLockApiCache,
            o: WeekSchedule,
        ) = cache.updateWeekSchedule(o)

        override fun apiCreate(
            api: KoreLockApi,
            o: WeekSchedule,
        ) = api.createWeekSchedule(o)

        override fun cacheCreate(
            cache: KoreLockApiCache,
            o: WeekSchedule,
        ) = cache.createWeekSchedule(o)

        override fun apiDelete(
            api: KoreLockApi,
            id: String,
        ) = api.deleteWeekSchedule(id)

        override fun apiDeleteByExternalUuid(
            api: KoreLockApi,
            externalUuid: String,
        ) = api.deleteWeekScheduleByExternalUuid(externalUuid)

        override fun cacheDelete(
            cache: KoreLockApiCache,
            id: String,
        ) = cache.deleteWeekSchedule(id)

        override fun cacheDeleteByExternalUuid(
            cache: KoreLockApiCache,
            externalUuid: String,
        ) = cache.deleteWeekScheduleByExternalUuid(externalUuid)
    }
}
