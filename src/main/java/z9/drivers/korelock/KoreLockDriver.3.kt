package z9.drivers.korelock

import java.util.HashSet
import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.korelock.api.KoreLockApi
import z9.drivers.korelock.api.om.LockWithSettings
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Site
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class KoreLockDriver : ApiSyncDriverBase<
KoreLockApi,
        KoreLockApiCache,
        Domain2KoreLock,
        UnusedApiSyncSelectiveDeleteIterator,
        KoreLockPollEvtsIterator,
        KoreLockControllerStateExtension>() {

    // Compares the cached remote objects with the local sync state and deletes
    // the remote ones that have no local counterpart.
    private fun <T> selectiveDelete(
        controllerState: ControllerState,
        syncObjType: SyncObjType,
        syncAdapter: SyncAdapter<T>,
        session: Session,
        taskElements: MutableList<ApiSyncTaskElement>
    ) {

        val cache = controllerState.cache!!

        for (apiObj in syncAdapter.cacheGetAll(cache)) {
            val id = try {
                syncAdapter.getId(apiObj)
            } catch (e: UnsupportedOperationException) {
                null
            }
            val externalUuid = syncAdapter.getExternalUuid(apiObj)
            if (externalUuid == null) {
                logger.warn(
                    "${controllerState.logPrefix}selectiveDelete: no externalUuid" +
                            " for ${syncAdapter.apiClass.simpleName} with id=$id: $apiObj",
                )
            }
            val objUnid = externalUuid?.let { extractUnidFromSyntheticUuid(it) }

            val foundLocally: Boolean

            if (objUnid != null) {
                val syncStateElement =
                    controllerState.syncStateTracker.getSyncStateElement_MatchingObjUnid(
                        session,
                        syncObjType,
                        objUnid
                    )

                if (syncStateElement == null) {
                    logger.info(
                        "${controllerState.logPrefix}selectiveDelete: no SyncStateElement" +
                                " for ${syncAdapter.apiClass.simpleName}" +
                                " (${syncAdapter::class.java.simpleName}), with objUnid=$objUnid," +
                                " will delete remote: $apiObj"
                    )
                    foundLocally = false
                } else {
                    foundLocally = true
                }
            } else if (id != null) {
                val syncStateElement =
                    controllerState.syncStateTracker.getSyncStateElement_MatchingRemoteTag(
                        session,
                        syncObjType,
                        id
                    )
                if (syncStateElement == null) {
                    logger.info(
                        "${controllerState.logPrefix}selectiveDelete: no SyncStateElement" +
                                " for ${syncAdapter.apiClass.simpleName}" +
                                " (${syncAdapter.javaClass.simpleName}) with remoteTag=$id," +
                                " will delete remote: $apiObj"
                    )
                    foundLocally = false
                } else {
                    foundLocally = true
                }
            } else {
                logger.warn(
                    "${controllerState.logPrefix}selectiveDelete: no id or objUnid" +
                            " for ${syncAdapter.apiClass.simpleName}" +
                            " (${syncAdapter.javaClass.simpleName})," +
                            " will delete remote: $apiObj"
                )
                foundLocally = false
            }

            if (foundLocally) {
                if (logger.isDebugEnabled) logger.debug(
                    controllerState.logPrefix +
                            "selectiveDelete: found SyncStateElement" +
                            " for ${syncAdapter.apiClass.simpleName}" +
                            " (${syncAdapter.javaClass.simpleName}), will leave remote intact: $apiObj"
                )
            } else {
                val syncStateElementForDelete = SyncStateElement()
                syncStateElementForDelete.remoteTag = id
                val objUnid = externalUuid?.let { extractUnidFromSyntheticUuid(it) }
                if (objUnid == null) {
                    logger.warn(
                        "${controllerState.logPrefix}selectiveDelete: no objUnid" +
                                " for ${syncAdapter.apiClass.simpleName} with id=$id externalUuid=$externalUuid"
                    )
                }
                syncStateElementForDelete.objUnid = objUnid

                @Suppress("UNCHECKED_CAST")
                val domainClass = syncObjType.domainClass as Class<Any>

                val taskElement = ApiSyncTaskElement(
                    syncStateElement = syncStateElementForDelete,
                    syncObjType = syncObjType,
                    domainClass = domainClass,
                    domainObjId = objUnid ?: -1,
                    taskType = null,
                    child = null,
                    apiObjId = null
                )

                try {
                    domain2ApiDelete(controllerState, taskElement, session)
                    taskElements.add(taskElement)
                } catch (e: SkipDomainObjectException) {
                    if (logger.isDebugEnabled) logger.debug("selectiveDelete: $apiObj: $e")
                } catch (e: UnconvertableDomainObjectException) {
                    if (logger.isDebugEnabled) logger.debug("selectiveDelete: $apiObj: $e")
                }

            }
        }
    }


    // Deletes remote Locations that neither match a local Site nor are referenced by any Lock.
    private fun selectiveDelete_Location(
        controllerState: ControllerState, session: Session, taskElements: MutableList<ApiSyncTaskElement>
    ) {
        val cache = controllerState.cache!!

        val referencedLocationIds = HashSet<String>()
        cache.allLockWithSettings.forEach { lockWithSettings: LockWithSettings ->
            referencedLocationIds += lockWithSettings.lock.locationId
        }

        for (apiObj in cache.allLocation) {
            val id = apiObj.id

            val matchingSite = DbFacade.findByExternalId(
                session, Site::class.java, id!!
            )

            if (matchingSite == null && !referencedLocationIds.contains(apiObj.id)) {
                logger.info(
                    "${controllerState.logPrefix}selectiveDelete_Location: no Site matching Location," +
                            " and also no Lock referencing Location," +
                            " will delete remote: $apiObj"
                )

                val syncStateElementForDelete = SyncStateElement()
                syncStateElementForDelete.remoteTag = id

                val syncObjType = SyncObjType.SITE

                val taskElement = ApiSyncTaskElement(
                    syncStateElement = syncStateElementForDelete,
                    syncObjType = syncObjType,
                    domainClass = Site::class.java,
                    domainObjId = -1,
                    taskType = null,
                    child = null,
                    apiObjId = null
                )

                try {
                    domain2ApiDelete(controllerState, taskElement, session)
                    taskElements.add(taskElement)
                } catch (e: SkipDomainObjectException) {
                    if (logger.isTraceEnabled) logger.trace("selectiveDelete_Location: $apiObj: $e")
                } catch (e: UnconvertableDomainObjectException) {
                    if (logger.isDebugEnabled) logger.debug("selectiveDelete_Location: $apiObj: $e")
                }

            }
        }
    }

}
