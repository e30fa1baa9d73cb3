package z9.drivers.korelock

import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.korelock.api.KoreLockApi
import z9.drivers.korelock.api.om.AutoLockSchedule
import z9.drivers.korelock.api.om.AutoLockSchedulePair
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.webserver.HttpStatusCodeException

@NoObfuscate(NoObfuscateReason.REFLECTION)
class KoreLockDriver : ApiSyncDriverBase<
		KoreLockApi,
		KoreLockApiCache,
		Domain2KoreLock,
		UnusedApiSyncSelectiveDeleteIterator,
		KoreLockPollEvtsIterator,
		KoreLockControllerStateExtension
		> (

) {
	// Syncs an AutoLockSchedulePair by delegating each half of the pair to the auto-lock schedule adapter.
	inner class SyncAdapter_AutoLockSchedulePair : SyncAdapter<AutoLockSchedulePair>() {
	    private val syncAdapter_AutoLockSchedule = SyncAdapter_AutoLockSchedule()

		override fun apiUpdateByExternalUuid(api: KoreLockApi, externalUuid: String, o: AutoLockSchedulePair): AutoLockSchedulePair {
			val externalUuid_Pair = getExternalUuidWithOwner(externalUuid, 0)

			if (externalUuid != externalUuid_Pair) {
				throw IllegalArgumentException("apiUpdateByExternalUuid: externalUuid=$externalUuid is not a pair UUID")
			}

            val externalUuid_Normal = getExternalUuidWithOwner(externalUuid, 1)
            val externalUuid_Inverted = getExternalUuidWithOwner(externalUuid, 2)

            val o_Normal = o.normal
            val o_Inverted = o.inverted

            if (o_Normal == null && o_Inverted == null) {
                throw IllegalArgumentException("apiUpdateByExternalUuid: both normal and inverted are null")
            }

	        var updated_Normal: AutoLockSchedule? = null
	        var updated_Inverted: AutoLockSchedule? = null

	        var httpStatusCodeException_Normal: HttpStatusCodeException? = null
	        var httpStatusCodeException_Inverted: HttpStatusCodeException? = null

            try {
                updated_Normal = o_Normal?.let {
                    syncAdapter_AutoLockSchedule.apiUpdateByExternalUuid(
                        api,
                        externalUuid_Normal,
                        it
                    )
                }
            } catch (e: HttpStatusCodeException) {
                updated_Normal = null
                httpStatusCodeException_Normal = e

                if (e.statusCode == 404) {
                    logger.warn("apiUpdateByExternalUuid: 404 for externalUuid=$externalUuid_Normal, will try to create")
                }
            }

            try {
                updated_Inverted = o_Inverted?.let {
                    syncAdapter_AutoLockSchedule.apiUpdateByExternalUuid(
                        api,
                        externalUuid_Inverted,
                        it
                    )
                }
            } catch (e: HttpStatusCodeException) {
                updated_Inverted = null
                httpStatusCodeException_Inverted = e

                if (e.statusCode == 404) {
                    logger.warn("apiUpdateByExternalUuid: 404 for externalUuid=$externalUuid_Inverted, will try to create")
                }
            }

            if (httpStatusCodeException_Normal != null) {
                try {
                    updated_Normal = syncAdapter_AutoLockSchedule.apiCreate(
                        api,
                        o_Normal!!,
                    )
                } catch (e: HttpStatusCodeException) {
                    if (e.statusCode == 400) {
                        logger.warn("apiUpdateByExternalUuid: received ${e.statusCode}, logging and carrying on.  Was attempting to create AutoLockSchedule $o_Normal: $e")
                    } else {
                        throw e
                    }
                }
            }

            if (httpStatusCodeException_Inverted != null) {
                try {
                    updated_Inverted = syncAdapter_AutoLockSchedule.apiCreate(
                        api,
                        o_Inverted!!,
                    )
                } catch (e: HttpStatusCodeException) {
                    if (e.statusCode == 400) {
                        logger.warn("apiUpdateByExternalUuid: received ${e.statusCode}, logging and carrying on.  Was attempting to create AutoLockSchedule $o_Inverted: $e")
                    } else {
                        throw e
                    }
                }
            }

			return AutoLockSchedulePair(
				externalUuid = externalUuid,
				normal = updated_Normal,
				inverted = updated_Inverted
			)
		}

		override fun cacheUpdate(cache: KoreLockApiCache, o: AutoLockSchedulePair) {
			val o_Normal = o.normal
			val o_Inverted = o.inverted

			o_Normal?.let { syncAdapter_AutoLockSchedule.cacheUpdate(cache, it) }
			o_Inverted?.let { syncAdapter_AutoLockSchedule.cacheUpdate(cache, it) }
		}

		override fun apiCreate(api: KoreLockApi, o: AutoLockSchedulePair): AutoLockSchedulePair {
			val externalUuid = o.externalUuid ?: throw IllegalArgumentException("apiCreate: externalUuid is null")
            val externalUuid_Pair = getExternalUuidWithOwner(externalUuid, 0)

            if (externalUuid != externalUuid_Pair) {
                throw IllegalArgumentException("apiCreate: externalUuid=$externalUuid is not a pair UUID")
            }

            val o_Normal = o.normal
            val o_Inverted = o.inverted

            if (o_Normal == null && o_Inverted == null) {
                throw IllegalArgumentException("apiCreate: both normal and inverted are null")
            }

            val created_Normal = o_Normal?.let { syncAdapter_AutoLockSchedule.apiCreate(api, it) }
            val created_Inverted = o_Inverted?.let { syncAdapter_AutoLockSchedule.apiCreate(api, it) }

			return AutoLockSchedulePair(
				externalUuid = externalUuid,
				normal = created_Normal,
				inverted = created_Inverted
			)
		}

		override fun cacheCreate(cache: KoreLockApiCache, o: AutoLockSchedulePair) {
            val externalUuid = o.externalUuid ?: throw IllegalArgumentException("cacheCreate: externalUuid is null")
            val externalUuid_Pair = getExternalUuidWithOwner(externalUuid, 0)

            if (externalUuid != externalUuid_Pair) {
                throw IllegalArgumentException("cacheCreate: externalUuid=$externalUuid is not a pair UUID")
            }

			val o_Normal = o.normal
            val o_Inverted = o.inverted

            if (o_Normal == null && o_Inverted == null) {
                throw IllegalArgumentException("cacheCreate: both normal and inverted are null")
            }

            o_Normal?.let { syncAdapter_AutoLockSchedule.cacheCreate(cache, it) }
            o_Inverted?.let { syncAdapter_AutoLockSchedule.cacheCreate(cache, it) }
		}

		override fun apiDelete(api: KoreLockApi, id: String) {
			throw UnsupportedOperationException()
		}

		override fun apiDeleteByExternalUuid(api: KoreLockApi, externalUuid: String) {
			val externalUuid_Pair = getExternalUuidWithOwner(externalUuid, 0)

			if (externalUuid != externalUuid_Pair) {
				throw IllegalArgumentException("apiDeleteByExternalUuid: externalUuid=$externalUuid is not a pair UUID")
			}

            val externalUuid_Normal = getExternalUuidWithOwner(externalUuid, 1)
            val externalUuid_Inverted = getExternalUuidWithOwner(externalUuid, 2)

            val httpStatusCodeExceptions = mutableListOf<HttpStatusCodeException>()

            try {
                syncAdapter_AutoLockSchedule.apiDeleteByExternalUuid(api, externalUuid_Normal)
            } catch (e: HttpStatusCodeException) {
                if (e.statusCode == 404) {
                    httpStatusCodeExceptions.add(e)
                } else {
                    throw e
                }
            }

            try {
                syncAdapter_AutoLockSchedule.apiDeleteByExternalUuid(api, externalUuid_Inverted)
            } catch (e: HttpStatusCodeException) {
                if (e.statusCode == 404) {
                    httpStatusCodeExceptions.add(e)
                } else {
                    throw e
                }
            }

            // Only fail when neither half existed
            if (httpStatusCodeExceptions.size == 2) {
                throw httpStatusCodeExceptions.first()
            }
		}

		override fun cacheDelete(cache: KoreLockApiCache, id: String) {
			throw UnsupportedOperationException()
		}

		override fun cacheDeleteByExternalUuid(cache: KoreLockApiCache, externalUuid: String) {
            val externalUuid_Pair = getExternalUuidWithOwner(externalUuid, 0)

            if (externalUuid != externalUuid_Pair) {
                throw IllegalArgumentException("cacheDeleteByExternalUuid: externalUuid=$externalUuid is not a pair UUID")
            }

            val externalUuid_Normal = getExternalUuidWithOwner(externalUuid, 1)
            val externalUuid_Inverted = getExternalUuidWithOwner(externalUuid, 2)

            syncAdapter_AutoLockSchedule.cacheDeleteByExternalUuid(cache, externalUuid_Normal)
            syncAdapter_AutoLockSchedule.cacheDeleteByExternalUuid(cache, externalUuid_Inverted)
		}

		override fun noRelevantChange(a: AutoLockSchedulePair, b: AutoLockSchedulePair): Boolean {
            val pairEqual = a == b

			if ((a.normal == null) != (b.normal == null)) {
                if (pairEqual) {
                    logger.warn("noRelevantChange: a: $a")
                    logger.warn("noRelevantChange: b: $b")
                    logger.warn("noRelevantChange: pairEqual=true, but normal is null in one but not the other, returning false")
                } else if (logger.isDebugEnabled) {
                    logger.debug("noRelevantChange: a: $a")
                    logger.debug("noRelevantChange: b: $b")
                    logger.debug("noRelevantChange: normal is null in one but not the other, returning false")
                }
				return false
			}

			if ((a.inverted == null) != (b.inverted == null)) {
                if (pairEqual) {
                    logger.warn("noRelevantChange: a: $a")
                    logger.warn("noRelevantChange: b: $b")
                    logger.warn("noRelevantChange: pairEqual=true, but inverted is null in one but not the other, returning false")
                } else if (logger.isDebugEnabled) {
                    logger.debug("noRelevantChange: a: $a")
                    logger.debug("noRelevantChange: b: $b")
                    logger.debug("noRelevantChange: inverted is null in one but not the other, returning false")
                }
				return false
			}

            if (a.normal != null) {
                if (!syncAdapter_AutoLockSchedule.noRelevantChange(a.normal!!, b.normal!!)) {
                    if (pairEqual) {
                        logger.warn("noRelevantChange: a: $a")
                        logger.warn("noRelevantChange: b: $b")
                        logger.warn("noRelevantChange: pairEqual=true, but normal is different, returning false")
                    } else if (logger.isDebugEnabled) {
                        logger.debug("noRelevantChange: a: $a")
                        logger.debug("noRelevantChange: b: $b")
                        logger.debug("noRelevantChange: normal is different, returning false")
                    }
                    return false
                }
            }

            if (a.inverted != null) {
                if (!syncAdapter_AutoLockSchedule.noRelevantChange(a.inverted!!, b.inverted!!)) {
                    if (pairEqual) {
                        logger.warn("noRelevantChange: a: $a")
                        logger.warn("noRelevantChange: b: $b")
                        logger.warn("noRelevantChange: pairEqual=true, but inverted is different, returning false")
                    } else if (logger.isDebugEnabled) {
                        logger.debug("noRelevantChange: a: $a")
                        logger.debug("noRelevantChange: b: $b")
                        logger.debug("noRelevantChange: inverted is different, returning false")
                    }
                    return false
                }
            }

            if (a.externalUuid != b.externalUuid) {
                if (pairEqual) {
                    logger.warn("noRelevantChange: a: $a")
                    logger.warn("noRelevantChange: b: $b")
                    logger.warn("noRelevantChange: pairEqual=true, but externalUuid is different, returning false")
                }
                return false
            }

            if (!pairEqual) {
                logger.warn("noRelevantChange: a: $a")
                logger.warn("noRelevantChange: b: $b")
                logger.warn("noRelevantChange: pairEqual=false, but no differences found, returning true")
            }

			return true
		}
	}
}
