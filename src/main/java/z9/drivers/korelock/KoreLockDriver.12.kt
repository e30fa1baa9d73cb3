package z9.drivers.korelock

import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.korelock.api.KoreLockApi
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.webserver.HttpStatusCodeException

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class KoreLockDriver :
    ApiSyncDriverBase<
            KoreLockApi,
            KoreLockApiCache,
            Domain2KoreLock,
            UnusedApiSyncSelectiveDeleteIterator,
            KoreLockPollEvtsIterator,
            KoreLockControllerStateExtension
            >() {

    // Maps one kind of KoreLock object onto the cache and API calls and runs a sync task element against them.
    abstract inner class SyncAdapter<T : Any>(val apiClass: Class<T>) {
        abstract fun getId(o: T): String
        abstract fun getExternalUuid(o: T): String?

        /**
         * derives an external uuid for an object from its synced unid
         */
        abstract fun toSyntheticUuid(sourceUnid: Int): String?

        abstract fun createCopyWithId(id: String?, o: T): T

        abstract fun cacheGet(cache: KoreLockApiCache, id: String): T?
        abstract fun cacheGetByExternalUuid(cache: KoreLockApiCache, externalUuid: String): T?
        abstract fun cacheGetAll(cache: KoreLockApiCache): List<T>

        abstract fun apiGet(api: KoreLockApi, id: String): T?
        abstract fun apiGetByExternalUuid(api: KoreLockApi, externalUuid: String): T?

        abstract fun apiUpdate(api: KoreLockApi, id: String, o: T): T
        abstract fun apiUpdateByExternalUuid(api: KoreLockApi, externalUuid: String, o: T): T

        abstract fun cacheUpdate(cache: KoreLockApiCache, o: T)

        abstract fun apiCreate(api: KoreLockApi, o: T): T
        abstract fun cacheCreate(cache: KoreLockApiCache, o: T)

        abstract fun apiDelete(api: KoreLockApi, id: String)
        abstract fun apiDeleteByExternalUuid(api: KoreLockApi, externalUuid: String)

        abstract fun cacheDelete(cache: KoreLockApiCache, id: String)
        abstract fun cacheDeleteByExternalUuid(cache: KoreLockApiCache, externalUuid: String)

        open fun noRelevantChange(a: T, b: T): Boolean {
            return a == b
        }

        fun executeSyncTaskElement(
            controllerState: ControllerState,
            taskElement: ApiSyncTaskElement
        ): ExecuteSyncTaskElementResult {
            val syncObjType = taskElement.syncObjType
            val api = controllerState.api!! as KoreLockApi
            val cache = controllerState.cache!! as KoreLockApiCache
            val remoteTag = taskElement.syncStateElement.remoteTag
            val externalUuid = taskElement.syncStateElement.objUnid?.let { toSyntheticUuid(it) }

            if (logger.isDebugEnabled) {
                logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                        "($syncObjType): ${apiClass.simpleName} remoteTag=$remoteTag externalUuid=$externalUuid")
            }
            val result = ExecuteSyncTaskElementResult()
            if (taskElement.apiUpdate != null) {
                var create = false
                val apiUpdate = taskElement.apiUpdate as T
                // prefer externalUuid, otherwise use remoteTag from the stateelement
                if (externalUuid != null) {
                    var existingFromCache = cacheGetByExternalUuid(cache, externalUuid)
                    if (existingFromCache != null) {
                        if (logger.isDebugEnabled) {
                            logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                    "($syncObjType): existingFromCache: $existingFromCache")
                        }
                        val id = try {
                            getId(existingFromCache)
                        } catch (e: UnsupportedOperationException) {
                            null
                        }
                        var apiUpdateWithId = createCopyWithId(id, apiUpdate)
                        val existingFromApi = apiGetByExternalUuid(api, externalUuid)
                        if (logger.isDebugEnabled) {
                            logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                    "($syncObjType): existingFromApi:   $existingFromApi")
                        }
                        if (existingFromCache != existingFromApi) {
                            logger.warn(
                                "${controllerState.logPrefix}executeSyncTaskElement " +
                                        "($syncObjType): existingFromCache != existingFromApi for externalUuid=$externalUuid"
                            )
                            logger.warn(
                                "${controllerState.logPrefix}executeSyncTaskElement " +
                                        "($syncObjType):  existingFromApi:   $existingFromApi"
                            )
                            logger.warn(
                                "${controllerState.logPrefix}executeSyncTaskElement " +
                                        "($syncObjType):  existingFromCache: $existingFromCache"
                            )
                        }
                        if (noRelevantChange(apiUpdateWithId, existingFromCache)) {
                            if (logger.isDebugEnabled) {
                                logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                        "($syncObjType): no relevant change to ${apiClass.simpleName}, not updating: $existingFromCache")
                            }
                            if (logger.isDebugEnabled) {
                                logger.debug(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType):  apiUpdateWithId:   $apiUpdateWithId"
                                )
                                logger.debug(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType):  existingFromCache: $existingFromCache"
                                )
                            }
                        } else {
                            if (logger.isDebugEnabled) {
                                logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                        "($syncObjType): relevant change to ${apiClass.simpleName}, updating")
                            }
                            if (logger.isDebugEnabled) {
                                logger.debug(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType):  apiUpdateWithId:   $apiUpdateWithId"
                                )
                                logger.debug(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType):  existingFromCache: $existingFromCache"
                                )
                            }
                            try {
                                val updated = apiUpdateByExternalUuid(api, externalUuid, apiUpdate)
                                if (logger.isDebugEnabled) {
                                    logger.debug(
                                        "${controllerState.logPrefix}executeSyncTaskElement " +
                                                "($syncObjType): updated: $updated"
                                    )
                                }
                                cacheUpdate(cache, updated)
                                result.updated = true
                            } catch (e: HttpStatusCodeException) {
                                when (e.statusCode) {
                                    400 -> {
                                        logger.warn(
                                            "${controllerState.logPrefix}executeSyncTaskElement " +
                                                    "($syncObjType): received ${e.statusCode}, logging and carrying on.  " +
                                                    "Was attempting to update ${apiClass.simpleName} $apiUpdate: $e"
                                        )
                                    }

                                    else -> {
                                        throw e
                                    }
                                }
                            }
                        }
                        taskElement.syncUpdateSpec?.remoteTag = id
                    } else {
                        if (logger.isDebugEnabled) {
                            logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                    "($syncObjType): existing ${apiClass.simpleName} with id=$remoteTag not found, will create")
                        }
                        create = true
                    }
                } else if (remoteTag != null) {
                    var existingFromCache = cacheGet(cache, remoteTag)
                    if (existingFromCache != null) {
                        if (logger.isDebugEnabled) {
                            logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                    "($syncObjType): existingFromCache: $existingFromCache")
                        }
                        var apiUpdateWithId = createCopyWithId(remoteTag, apiUpdate)
                        val existingFromApi = apiGet(api, remoteTag)
                        if (logger.isDebugEnabled) {
                            logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                    "($syncObjType): existingFromApi:   $existingFromApi")
                        }
                        if (existingFromCache != existingFromApi) {
                            logger.warn(
                                "${controllerState.logPrefix}executeSyncTaskElement " +
                                        "($syncObjType): existingFromCache != existingFromApi for remoteTag=$remoteTag"
                            )
                            logger.warn(
                                "${controllerState.logPrefix}executeSyncTaskElement " +
                                        "($syncObjType):  existingFromApi:   $existingFromApi"
                            )
                            logger.warn(
                                "${controllerState.logPrefix}executeSyncTaskElement " +
                                        "($syncObjType):  existingFromCache: $existingFromCache"
                            )
                        }
                        if (noRelevantChange(apiUpdateWithId, existingFromCache)) {
                            if (logger.isDebugEnabled) {
                                logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                        "($syncObjType): no relevant change to ${apiClass.simpleName}, not updating: $existingFromCache")
                            }
                            if (logger.isDebugEnabled) {
                                logger.debug(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType):  apiUpdateWithId:   $apiUpdateWithId"
                                )
                                logger.debug(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType):  existingFromCache: $existingFromCache"
                                )
                            }
                        } else {
                            if (logger.isDebugEnabled) {
                                logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                        "($syncObjType): relevant change to ${apiClass.simpleName}, updating")
                            }
                            if (logger.isDebugEnabled) {
                                logger.debug(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType):  apiUpdateWithId:   $apiUpdateWithId"
                                )
                                logger.debug(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType):  existingFromCache: $existingFromCache"
                                )
                            }
                            try {
                                val updated = apiUpdate(api, remoteTag, apiUpdate)
                                if (logger.isDebugEnabled) {
                                    logger.debug(
                                        "${controllerState.logPrefix}executeSyncTaskElement " +
                                                "($syncObjType): updated: $updated"
                                    )
                                }
                                cacheUpdate(cache, updated)
                                result.updated = true
                            } catch (e: HttpStatusCodeException) {
                                when (e.statusCode) {
                                    400 -> {
                                        logger.warn(
                                            "${controllerState.logPrefix}executeSyncTaskElement " +
                                                    "($syncObjType): received ${e.statusCode}, logging and carrying on.  " +
                                                    "Was attempting to update ${apiClass.simpleName} $apiUpdate: $e"
                                        )
                                    }

                                    else -> {
                                        throw e
                                    }
                                }
                            }
                        }
                        taskElement.syncUpdateSpec?.remoteTag = remoteTag
                    } else {
                        if (logger.isDebugEnabled) {
                            logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                    "($syncObjType): existing ${apiClass.simpleName} with id=$remoteTag not found, will create")
                        }
                        create = true
                    }
                } else {
                    create = true
                }
                if (create) {
                    try {
                        val created = apiCreate(api, apiUpdate)
                        val externalUuid = getExternalUuid(created)
                        val id = try {
                            getId(created)
                        } catch (e: UnsupportedOperationException) {
                            null
                        }
                        if (logger.isDebugEnabled) {
                            logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                    "($syncObjType): created: $created")
                        }
                        try {
                            val gotAfterCreate = when {
                                id != null -> {
                                    apiGet(api, id)
                                }

                                externalUuid != null -> {
                                    apiGetByExternalUuid(api, externalUuid)
                                }

                                else -> {
                                    logger.warn(
                                        "${controllerState.logPrefix}executeSyncTaskElement ($syncObjType): " +
                                                "cannot validate with get after create: id and externalUuid are both null"
                                    )
                                    null
                                }
                            }
                            if (gotAfterCreate == null) {
                                logger.warn(
                                    "${controllerState.logPrefix}executeSyncTaskElement ($syncObjType): " +
                                            "gotAfterCreate == null for id=$id externalUuid=$externalUuid"
                                )
                            } else if (gotAfterCreate != created) {
                                logger.warn(
                                    "${controllerState.logPrefix}executeSyncTaskElement ($syncObjType): " +
                                            "gotAfterCreate != created for id=$id externalUuid=$externalUuid"
                                )
                                logger.warn(
                                    "${controllerState.logPrefix}executeSyncTaskElement ($syncObjType): " +
                                            "gotAfterCreate: $gotAfterCreate"
                                )
                                logger.warn(
                                    "${controllerState.logPrefix}executeSyncTaskElement ($syncObjType): " +
                                            "created:        $created"
                                )
                            } else if (logger.isTraceEnabled) {
                                logger.trace(
                                    "${controllerState.logPrefix}executeSyncTaskElement ($syncObjType): " +
                                            "gotAfterCreate == created for id=$id externalUuid=$externalUuid"
                                )
                            }
                        } catch (e: Exception) {
                            logger.warn(
                                "${controllerState.logPrefix}executeSyncTaskElement ($syncObjType): " +
                                        "gotAfterCreate: $e",
                                e
                            )
                        }
                        cacheCreate(cache, created)
                        result.created = true
                        taskElement.syncUpdateSpec?.remoteTag = id
                        if (logger.isDebugEnabled) {
                            logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                    "($syncObjType): created ${apiClass.simpleName}, id=$id externalUuid=$externalUuid")
                        }
                    } catch (e: HttpStatusCodeException) {
                        when (e.statusCode) {
                            400 -> {
                                logger.warn(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType): received ${e.statusCode}, logging and carrying on.  " +
                                            "Was attempting to create ${apiClass.simpleName} $apiUpdate: $e"
                                )
                            }

                            else -> {
                                throw e
                            }
                        }
                    }
                }
            } else if (taskElement.apiDelete != null) {
                    if (externalUuid != null) {
                    if (logger.isDebugEnabled) {
                        logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                "($syncObjType): deleting ${apiClass.simpleName} with externalUuid=$externalUuid")
                    }
                    try {
                        apiDeleteByExternalUuid(api, externalUuid)
                        cacheDeleteByExternalUuid(cache, externalUuid)
                        result.deleted = true
                    } catch (e: UnsupportedOperationException) {
                        logger.warn(
                            "${controllerState.logPrefix}executeSyncTaskElement " +
                                    "($syncObjType): deleteByExternalUuid not supported for ${apiClass.simpleName}"
                        )
                    } catch (e: HttpStatusCodeException) {
                        when (e.statusCode) {
                            400 -> {
                                logger.warn(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType): received ${e.statusCode}, logging and carrying on.  " +
                                            "Was attempting to delete ${apiClass.simpleName} ${taskElement.apiDelete} " +
                                            "by externalUuid=$externalUuid: $e"
                                )
                            }

                            404 -> {
                                if (logger.isDebugEnabled) {
                                    logger.debug(
                                        "${controllerState.logPrefix}executeSyncTaskElement " +
                                                "($syncObjType): received ${e.statusCode}, logging and carrying on.  " +
                                                "Was attempting to delete ${apiClass.simpleName} ${taskElement.apiDelete} " +
                                                "by externalUuid=$externalUuid: $e"
                                    )
                                }
                            }

                            else -> {
                                throw e
                            }
                        }
                    }
                } else if (remoteTag != null) {
                    if (logger.isDebugEnabled) {
                        logger.debug("${controllerState.logPrefix}executeSyncTaskElement " +
                                "($syncObjType): deleting ${apiClass.simpleName} with id=$remoteTag")
                    }
                    try {
                        apiDelete(api, remoteTag)
                        cacheDelete(cache, remoteTag)
                        result.deleted = true
                    } catch (e: UnsupportedOperationException) {
                        logger.warn(
                            "${controllerState.logPrefix}executeSyncTaskElement " +
                                    "($syncObjType): delete not supported for ${apiClass.simpleName} by id, and no externalUuid"
                        )
                    } catch (e: HttpStatusCodeException) {
                        when (e.statusCode) {
                            400 -> {
                                logger.warn(
                                    "${controllerState.logPrefix}executeSyncTaskElement " +
                                            "($syncObjType): received ${e.statusCode}, logging and carrying on.  " +
                                            "Was attempting to delete ${apiClass.simpleName} ${taskElement.apiDelete} " +
                                            "by id=$remoteTag: $e"
                                )
                            }

                            404 -> {
                                if (logger.isDebugEnabled) {
                                    logger.debug(
                                        "${controllerState.logPrefix}executeSyncTaskElement " +
                                                "($syncObjType): received ${e.statusCode}, logging and carrying on.  " +
                                                "Was attempting to delete ${apiClass.simpleName} ${taskElement.apiDelete} " +
                                                "by id=$remoteTag: $e"
                                    )
                                }
                            }

                            else -> {
                                throw e
                            }
                        }
                    }
                } else {
                    logger.warn(
                        "${controllerState.logPrefix}executeSyncTaskElement " +
                                "($syncObjType): delete: cannot delete ${apiClass.simpleName} " +
                                "without remoteTag or externalUuid: ${taskElement.apiDelete}"
                    )
                }
            }

            return result
        }
    }
}
