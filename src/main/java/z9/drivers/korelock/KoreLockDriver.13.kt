package z9.drivers.korelock

import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.korelock.api.KoreLockApi
import z9.drivers.korelock.api.om.ActionSchedule
import z9.drivers.korelock.api.om.AutoLockSchedule
import z9.drivers.korelock.api.om.AutoLockSchedulePair
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

// Inner sync adapters for action schedules, auto-lock schedules and auto-lock schedule pairs.
@Suppress("UNUSED_PARAMETER", "unused")
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class KoreLockDriver : ApiSyncDriverBase<
    KoreLockApi, KoreLockApiCache,
    Domain2KoreLock, UnusedApiSyncSelectiveDeleteIterator,
    KoreLockPollEvtsIterator, KoreLockControllerStateExtension>() {

    inner class SyncAdapter_ActionSchedule : SyncAdapter<ActionSchedule>(ActionSchedule::class.java) {
        override fun getId(o: ActionSchedule): String {
            return o.id!!
        }

        override fun getExternalUuid(o: ActionSchedule): String? {
            return o.externalUuid
        }

        override fun toSyntheticUuid(sourceUnid: Int): String? {
            return z9.drivers.korelock.toSyntheticUuid(0, sourceUnid,
                KoreLockUuidSource.ACTION_SCHEDULE_FROM_Z9_SCHED)
        }

        override fun createCopyWithId(id: String?, o: ActionSchedule): ActionSchedule {
            return ActionSchedule(id, o.externalUuid, o.name, o.schedule)
        }

        override fun cacheGet(cache: KoreLockApiCache, id: String): ActionSchedule? {
            return cache.getActionSchedule(id)
        }

        override fun cacheGetByExternalUuid(cache: KoreLockApiCache, externalUuid: String): ActionSchedule? {
            return cache.getActionScheduleByExternalUuid(externalUuid)
        }

        override fun cacheGetAll(cache: KoreLockApiCache): List<ActionSchedule> {
            return cache.getAllActionSchedule()
        }

        override fun apiGet(api: KoreLockApi, id: String): ActionSchedule? {
            return api.getActionSchedule(id)
        }

        override fun apiGetByExternalUuid(api: KoreLockApi, externalUuid: String): ActionSchedule? {
            return api.getActionScheduleByExternalUuid(externalUuid)
        }

        override fun apiUpdate(api: KoreLockApi, id: String, o: ActionSchedule): ActionSchedule {
            return api.updateActionSchedule(id, o)
        }

        override fun apiUpdateByExternalUuid(api: KoreLockApi, externalUuid: String,
                                             o: ActionSchedule): ActionSchedule {
            return api.updateActionScheduleByExternalUuid(externalUuid, o)
        }

        override fun cacheUpdate(cache: KoreLockApiCache, o: ActionSchedule) {
            cache.updateActionSchedule(o)
        }

        override fun apiCreate(api: KoreLockApi, o: ActionSchedule): ActionSchedule {
            return api.createActionSchedule(o)
        }

        override fun cacheCreate(cache: KoreLockApiCache, o: ActionSchedule) {
            cache.createActionSchedule(o)
        }

        override fun apiDelete(api: KoreLockApi, id: String) {
            api.deleteActionSchedule(id)
        }

        override fun apiDeleteByExternalUuid(api: KoreLockApi, externalUuid: String) {
            api.deleteActionScheduleByExternalUuid(externalUuid)
        }

        override fun cacheDelete(cache: KoreLockApiCache, id: String) {
            cache.deleteActionSchedule(id)
        }

        override fun cacheDeleteByExternalUuid(cache: KoreLockApiCache, externalUuid: String) {
            cache.deleteActionScheduleByExternalUuid(externalUuid)
        }

    }

    inner class SyncAdapter_AutoLockSchedule
            : SyncAdapter<AutoLockSchedule>(AutoLockSchedule::class.java) {
        override fun getId(o: AutoLockSchedule): String {
            return o.id!!
        }

        override fun getExternalUuid(o: AutoLockSchedule): String? {
            return o.externalUuid
        }

        override fun toSyntheticUuid(sourceUnid: Int): String? {
            throw UnsupportedOperationException(
                "toSyntheticUuid not supported for AutoLockSchedule")
        }

        override fun createCopyWithId(id: String?, o: AutoLockSchedule): AutoLockSchedule {
            return AutoLockSchedule(id, o.externalUuid, o.name, o.schedule)
        }

        override fun cacheGet(cache: KoreLockApiCache, id: String): AutoLockSchedule? {
            return cache.getAutoLockSchedule(id)
        }

        override fun cacheGetByExternalUuid(cache: KoreLockApiCache,
                                            externalUuid: String): AutoLockSchedule? {
            return cache.getAutoLockScheduleByExternalUuid(externalUuid)
        }

        override fun cacheGetAll(cache: KoreLockApiCache): List<AutoLockSchedule> {
            return cache.getAllAutoLockSchedule()
        }

        override fun apiGet(api: KoreLockApi, id: String): AutoLockSchedule? {
            return api.getAutoLockSchedule(id)
        }

        override fun apiGetByExternalUuid(api: KoreLockApi,
                                          externalUuid: String): AutoLockSchedule? {
            return api.getAutoLockScheduleByExternalUuid(externalUuid)
        }

        override fun apiUpdate(api: KoreLockApi, id: String, o: AutoLockSchedule): AutoLockSchedule {
            return api.updateAutoLockSchedule(id, o)
        }

        override fun apiUpdateByExternalUuid(api: KoreLockApi, externalUuid: String,
                                             o: AutoLockSchedule): AutoLockSchedule {
            return api.updateAutoLockScheduleByExternalUuid(externalUuid, o)
        }

        override fun cacheUpdate(cache: KoreLockApiCache, o: AutoLockSchedule) {
            cache.updateAutoLockSchedule(o)
        }

        override fun apiCreate(api: KoreLockApi, o: AutoLockSchedule): AutoLockSchedule {
            return api.createAutoLockSchedule(o)
        }

        override fun cacheCreate(cache: KoreLockApiCache, o: AutoLockSchedule) {
            cache.createAutoLockSchedule(o)
        }

        override fun apiDelete(api: KoreLockApi, id: String) {
            api.deleteAutoLockSchedule(id)
        }

        override fun apiDeleteByExternalUuid(api: KoreLockApi, externalUuid: String) {
            api.deleteAutoLockScheduleByExternalUuid(externalUuid)
        }

        override fun cacheDelete(cache: KoreLockApiCache, id: String) {
            cache.deleteAutoLockSchedule(id)
        }

        override fun cacheDeleteByExternalUuid(cache: KoreLockApiCache, externalUuid: String) {
            cache.deleteAutoLockScheduleByExternalUuid(externalUuid)
        }

    }

    inner class SyncAdapter_AutoLockSchedulePair
            : SyncAdapter<AutoLockSchedulePair>(AutoLockSchedulePair::class.java) {
        val syncAdapter_AutoLockSchedule = SyncAdapter_AutoLockSchedule()

        // owner 0 gives the pair UUID, 1 the normal schedule's UUID, 2 the inverted schedule's UUID
        private fun getExternalUuidWithOwner(externalUuid: String, owner: Int): String {
            return z9.drivers.korelock.getExternalUuidWithOwner(
                externalUuid, owner, KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED)
        }

        override fun getId(o: AutoLockSchedulePair): String {
            throw UnsupportedOperationException("getId not supported for AutoLockSchedulePair")
        }

        override fun getExternalUuid(o: AutoLockSchedulePair): String? {
            return o.externalUuid
        }

        override fun toSyntheticUuid(sourceUnid: Int): String? {
            return z9.drivers.korelock.toSyntheticUuid(0, sourceUnid,
                KoreLockUuidSource.AUTO_LOCK_SCHEDULE_FROM_Z9_SCHED)
        }

        override fun createCopyWithId(id: String?,
                                      o: AutoLockSchedulePair): AutoLockSchedulePair {
            logger.warn("createCopyWithId: id=${id} is ignored")
            return AutoLockSchedulePair(o.externalUuid, o.normal, o.inverted)
        }

        override fun cacheGet(cache: KoreLockApiCache, id: String): AutoLockSchedulePair? {
            throw UnsupportedOperationException()
        }

        override fun cacheGetByExternalUuid(cache: KoreLockApiCache,
                                            externalUuid: String): AutoLockSchedulePair? {
            val externalUuid_Pair = getExternalUuidWithOwner(externalUuid, 0)
            if (externalUuid != externalUuid_Pair) {
                throw IllegalArgumentException("cacheGetByExternalUuid: externalUuid=${externalUuid} "
                    + "is not a pair UUID")
            }
            val externalUuid_Normal = getExternalUuidWithOwner(externalUuid, 1)
            val externalUuid_Inverted = getExternalUuidWithOwner(externalUuid, 2)
            if (externalUuid_Normal == externalUuid) {
                throw IllegalArgumentException("cacheGetByExternalUuid: externalUuid=${externalUuid} "
                    + "is not a pair UUID")
            }
            if (externalUuid_Inverted == externalUuid) {
                throw IllegalArgumentException("cacheGetByExternalUuid: externalUuid=${externalUuid} "
                    + "is not a pair UUID")
            }
            val result = AutoLockSchedulePair(externalUuid,
                syncAdapter_AutoLockSchedule.cacheGetByExternalUuid(cache, externalUuid_Normal),
                syncAdapter_AutoLockSchedule.cacheGetByExternalUuid(cache, externalUuid_Inverted))
            if (result.normal == null && result.inverted == null) {
                return null
            }
            return result
        }

        override fun cacheGetAll(cache: KoreLockApiCache): List<AutoLockSchedulePair> {
            val all = syncAdapter_AutoLockSchedule.cacheGetAll(cache)
            val pairExternalUuids = LinkedHashSet<String>()
            val byPairExternalUuid_Normal = mutableMapOf<String, AutoLockSchedule>()
            val byPairExternalUuid_Inverted = mutableMapOf<String, AutoLockSchedule>()
            all.forEach {
                val externalUuid = it.externalUuid
                if (externalUuid != null) {
                    val externalUuid_Pair = getExternalUuidWithOwner(externalUuid, 0)
                    if (externalUuid == externalUuid_Pair) {
                        logger.warn("cacheGetAll: externalUuid=${externalUuid} is a pair UUID")
                    }
                    val externalUuid_Normal = getExternalUuidWithOwner(externalUuid_Pair, 1)
                    val externalUuid_Inverted = getExternalUuidWithOwner(externalUuid_Pair, 2)
                    if (externalUuid_Normal == externalUuid) {
                        byPairExternalUuid_Normal[externalUuid_Pair] = it
                        pairExternalUuids.add(externalUuid_Pair)
                    } else if (externalUuid_Inverted == externalUuid) {
                        byPairExternalUuid_Inverted[externalUuid_Pair] = it
                        pairExternalUuids.add(externalUuid_Pair)
                    } else {
                        logger.warn("cacheGetAll: externalUuid=${externalUuid} does not match either"
                            + " normal or inverted")
                    }
                }
            }
            val result = mutableListOf<AutoLockSchedulePair>()
            pairExternalUuids.forEach {
                val externalUuid_Pair = it
                result.add(AutoLockSchedulePair(externalUuid_Pair,
                    byPairExternalUuid_Normal[externalUuid_Pair],
                    byPairExternalUuid_Inverted[externalUuid_Pair]))
            }
            return result
        }

        override fun apiGet(api: KoreLockApi, id: String): AutoLockSchedulePair? {
            throw UnsupportedOperationException()
        }

        override fun apiGetByExternalUuid(api: KoreLockApi,
                                          externalUuid: String): AutoLockSchedulePair? {
            val externalUuid_Pair = getExternalUuidWithOwner(externalUuid, 0)
            if (externalUuid != externalUuid_Pair) {
                throw IllegalArgumentException("apiGetByExternalUuid: "
                    + "externalUuid=${externalUuid} is not a pair UUID")
            }
            val externalUuid_Normal = getExternalUuidWithOwner(externalUuid, 1)
            val externalUuid_Inverted = getExternalUuidWithOwner(externalUuid, 2)
            val result_Normal =
                syncAdapter_AutoLockSchedule.apiGetByExternalUuid(api, externalUuid_Normal)
            val result_Inverted =
                syncAdapter_AutoLockSchedule.apiGetByExternalUuid(api, externalUuid_Inverted)
            if (result_Normal == null && result_Inverted == null) {
                return null
            }
            if (result_Normal == null) {
                logger.warn("apiGetByExternalUuid: result_Normal == null "
                    + "for externalUuid=${externalUuid}")
            }
            if (result_Inverted == null) {
                logger.warn("apiGetByExternalUuid: result_Inverted == null "
                    + "for externalUuid=${externalUuid}")
            }
            return AutoLockSchedulePair(externalUuid, result_Normal, result_Inverted)
        }

        override fun apiUpdate(api: KoreLockApi, id: String, o: AutoLockSchedulePair): AutoLockSchedulePair {
            throw UnsupportedOperationException()
        }
    }
}
