package z9.drivers.korelock

import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.korelock.api.KoreLockApi
import z9.drivers.korelock.api.om.ActionSchedule
import z9.drivers.korelock.api.om.AutoLockSchedule
import z9.drivers.korelock.api.om.AutoLockSchedulePair
import z9.drivers.korelock.api.om.CredentialHolderWithGrants
import z9.drivers.korelock.api.om.Grant
import z9.drivers.korelock.api.om.Location
import z9.drivers.korelock.api.om.LockSettings
import z9.drivers.korelock.api.om.LockWithSettings
import z9.drivers.korelock.api.om.WeekSchedule
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.webserver.HttpStatusCodeException

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class KoreLockDriver : ApiSyncDriverBase<KoreLockApi,
        KoreLockApiCache,
        Domain2KoreLock,
        UnusedApiSyncSelectiveDeleteIterator,
        KoreLockPollEvtsIterator,
        KoreLockControllerStateExtension>() {
    private fun deleteGrantsReferencingWeekSchedule(controllerState: ControllerState, weekSchedule: WeekSchedule) {
        val weekScheduleId = weekSchedule.id ?: return
        val cache = controllerState.cache as KoreLockApiCache
        val api = controllerState.api as KoreLockApi

        if (logger.isDebugEnabled)
            logger.debug("${controllerState.logPrefix}deleteGrantsReferencingWeekSchedule: weekScheduleId=$weekScheduleId")

        val grantsToDelete = mutableListOf<Pair<String, Grant>>()

        for (credentialHolderWithGrants in cache.allCredentialHolderWithGrants) {
            val credentialHolderId = credentialHolderWithGrants.credentialHolder.id!!
            for (grant in credentialHolderWithGrants.grants) {
                if (grant.weekScheduleId == weekScheduleId) {
                    grantsToDelete.add(Pair(credentialHolderId, grant))
                }
            }
        }

        for ((credentialHolderId, grant) in grantsToDelete) {
            val grantId = grant.id!!
            logger.info("${controllerState.logPrefix}deleteGrantsReferencingWeekSchedule: " +
                    "Deleting grant $grantId (credentialHolder=$credentialHolderId) that references weekScheduleId=$weekScheduleId")

            try {
                api.deleteGrant(credentialHolderId, grantId)

                // Update the cache
                val cachedCredHolderWithGrants = cache.getCredentialHolderWithGrants(credentialHolderId)
                if (cachedCredHolderWithGrants != null) {
                    val updatedGrants = cachedCredHolderWithGrants.grants.filter { it.id != grantId }.toMutableList()
                    val updatedCredHolderWithGrants = CredentialHolderWithGrants(
                        cachedCredHolderWithGrants.credentialHolder,
                        updatedGrants
                    )
                    cache.updateCredentialHolderWithGrants(updatedCredHolderWithGrants)
                }
            } catch (e: HttpStatusCodeException) {
                if (e.statusCode == 404) {
                    if (logger.isDebugEnabled)
                        logger.debug("${controllerState.logPrefix}deleteGrantsReferencingWeekSchedule: " +
                                "Grant $grantId already deleted (404)")
                } else {
                    logger.warn("${controllerState.logPrefix}deleteGrantsReferencingWeekSchedule: " +
                            "Failed to delete grant $grantId: $e")
                }
            }
        }
    }

    private fun clearDoorScheduleReferencesBeforeScheduleDeletion(controllerState: ControllerState, schedUnid: Int) {
        val cache = controllerState.cache as KoreLockApiCache
        val api = controllerState.api as KoreLockApi
        val correlationCache = cache.correlationCache

        if (logger.isDebugEnabled)
            logger.debug("${controllerState.logPrefix}clearDoorScheduleReferencesBeforeScheduleDeletion: schedUnid=$schedUnid")

        // Get the IDs we need to clear
        val actionScheduleId = correlationCache.actionScheduleMap[schedUnid] as String?
        val autoLockScheduleId_Normal = correlationCache.autoLockScheduleMap_Normal[schedUnid] as String?
        val autoLockScheduleId_Inverted = correlationCache.autoLockScheduleMap_Inverted[schedUnid] as String?

        // Find all locks that reference any of these schedules
        val locksToUpdate = mutableListOf<LockWithSettings>()

        for (lockWithSettings in cache.allLockWithSettings) {
            var needsUpdate = false

            if (actionScheduleId != null && lockWithSettings.settings.actionScheduleId == actionScheduleId) {
                needsUpdate = true
            }
            if (autoLockScheduleId_Normal != null && lockWithSettings.settings.autoLockScheduleId == autoLockScheduleId_Normal) {
                needsUpdate = true
            }
            if (autoLockScheduleId_Inverted != null && lockWithSettings.settings.autoLockScheduleId == autoLockScheduleId_Inverted) {
                needsUpdate = true
            }

            if (needsUpdate) {
                locksToUpdate.add(lockWithSettings)
            }
        }

        for (lockWithSettings in locksToUpdate) {
            val lockId = lockWithSettings.lock.id!!
            val updatedSettings = lockWithSettings.settings.copy(
                actionScheduleId = if (lockWithSettings.settings.actionScheduleId == actionScheduleId) null else lockWithSettings.settings.actionScheduleId,
                autoLockScheduleId = if (lockWithSettings.settings.autoLockScheduleId == autoLockScheduleId_Normal || lockWithSettings.settings.autoLockScheduleId == autoLockScheduleId_Inverted) null else lockWithSettings.settings.autoLockScheduleId
            )

            logger.info("${controllerState.logPrefix}clearDoorScheduleReferencesBeforeScheduleDeletion: " +
                    "Updating lock $lockId to clear schedule references for schedUnid=$schedUnid")

            try {
                api.updateLockSettings(lockId, updatedSettings)

                // Update the cache
                val updatedLockWithSettings = LockWithSettings(lockWithSettings.lock, updatedSettings)
                cache.updateLockWithSettings(updatedLockWithSettings)
            } catch (e: HttpStatusCodeException) {
                logger.warn("${controllerState.logPrefix}clearDoorScheduleReferencesBeforeScheduleDeletion: " +
                        "Failed to update lock $lockId: $e")
            }
        }
    }

    private fun preProcessToAvoidBadRequest(controllerState: ControllerState, result: CredentialHolderWithGrants, taskElementStr: String): CredentialHolderWithGrants {
        val cache = controllerState.cache as KoreLockApiCache

        // remove any grants which have a lockId that doesn't exist in the cache
        // remove any grants which have a (non null) weekScheduleId that doesn't exist in the cache
        // remove any grants which have a (non null) holidaySchedule that doesn't exist in the cache

        val grantsToRemove = mutableListOf<Grant>()
        for (grant in result.grants) {
            val lockId = grant.lockId
            if (cache.getLockWithSettings(lockId) == null) {
                logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: removing grant for lockId=${lockId} because lock does not exist")
                grantsToRemove.add(grant)
            }
            val weekScheduleId = grant.weekScheduleId
            if (weekScheduleId != null && cache.getWeekSchedule(weekScheduleId) == null) {
                logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: removing grant for weekScheduleId=${weekScheduleId} because weekSchedule does not exist")
                grantsToRemove.add(grant)
            }
            val holidayScheduleId = grant.holidayScheduleId
            if (holidayScheduleId != null && cache.getHolidaySchedule(holidayScheduleId) == null) {
                logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: removing grant for holidayScheduleId=${holidayScheduleId} because holidaySchedule does not exist")
                grantsToRemove.add(grant)
            }
        }
        result.grants.removeAll(grantsToRemove)
        return result
    }

    private fun preProcessToAvoidBadRequest(controllerState: ControllerState, result: LockWithSettings, taskElementStr: String): LockWithSettings {
        val cache = controllerState.cache as KoreLockApiCache
        // Stale schedule references are only logged; the settings are returned unchanged.

        val result2 = result

        val actionScheduleId = result2.settings.actionScheduleId
        if (actionScheduleId != null && cache.getActionSchedule(actionScheduleId) == null) {
            logger.error("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: actionScheduleId=${actionScheduleId} does not exist in cache (this should not happen)")
        }
        val autoLockScheduleId = result2.settings.autoLockScheduleId
        if (autoLockScheduleId != null && cache.getAutoLockSchedule(autoLockScheduleId) == null) {
            logger.error("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: autoLockScheduleId=${autoLockScheduleId} does not exist in cache (this should not happen)")
        }
        return result
    }

    private fun preProcessToAvoidBadRequest(controllerState: ControllerState, resultParam: WeekSchedule, taskElementStr: String): WeekSchedule {
        var result = resultParam

        // Trim the name to 255 characters if needed
        if (result.name.length > 255) {
            logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: trimming name to 255 characters")
            result = result.copy(name = trimNameToKoreLockMax(result.name))
        }

        // Check for name uniqueness
        val cache = controllerState.cache as KoreLockApiCache
        val existingNames = mutableSetOf<String>()

        for (existing in cache.allWeekSchedule) {
            // Skip if this object refers to the same KoreLock object as the input
            if (refersToSameObject(existing, result)) continue

            existingNames.add(existing.name)
        }

        // If the name already exists among different KoreLock objects, make it unique
        if (existingNames.contains(result.name)) {
            val newName = makeNameUnique(result.name, existingNames)
            logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: checking WeekSchedule with id=${result.id}, found existing WeekSchedule with same name '${result.name}', will use new name: '$newName'")
            result = result.copy(name = newName)
        }

        return result
    }

    private fun refersToSameObject(existing: WeekSchedule, result: WeekSchedule): Boolean {
        // If both objects have a non-null id, compare by id
        if (existing.id != null && result.id != null) {
            return existing.id == result.id
        }
        // If one or both has null id, compare by externalUuid if both have non-null externalUuid
        if (existing.externalUuid != null && result.externalUuid != null) {
            return existing.externalUuid == result.externalUuid
        }
        // If we can't definitively determine they're the same, assume they're different
        return false
    }

    private fun preProcessToAvoidBadRequest(controllerState: ControllerState, resultParam: ActionSchedule, taskElementStr: String): ActionSchedule {
        var result = resultParam

        // Trim the name to 255 characters if needed
        if (result.name.length > 255) {
            logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: trimming name to 255 characters")
            result = result.copy(name = trimNameToKoreLockMax(result.name))
        }

        // Check for name uniqueness
        val cache = controllerState.cache as KoreLockApiCache
        val existingNames = mutableSetOf<String>()

        for (existing in cache.allActionSchedule) {
            // Skip if this object refers to the same KoreLock object as the input
            if (refersToSameObject(existing, result)) continue

            existingNames.add(existing.name)
        }

        // If the name already exists among different KoreLock objects, make it unique
        if (existingNames.contains(result.name)) {
            val newName = makeNameUnique(result.name, existingNames)
            logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: checking ActionSchedule with id=${result.id}, found existing ActionSchedule with same name '${result.name}', will use new name: '$newName'")
            result = result.copy(name = newName)
        }

        return result
    }

    private fun refersToSameObject(existing: ActionSchedule, result: ActionSchedule): Boolean {
        // If both objects have a non-null id, compare by id
        if (existing.id != null && result.id != null) {
            return existing.id == result.id
        }
        // If one or both has null id, compare by externalUuid if both have non-null externalUuid
        if (existing.externalUuid != null && result.externalUuid != null) {
            return existing.externalUuid == result.externalUuid
        }
        // If we can't definitively determine they're the same, assume they're different
        return false
    }

    private fun preProcessToAvoidBadRequest(controllerState: ControllerState, resultParam: AutoLockSchedulePair, taskElementStr: String): AutoLockSchedulePair {
        var result = resultParam
        var normal: AutoLockSchedule? = result.normal
        var inverted: AutoLockSchedule? = result.inverted

        // Trim names to 255 characters if needed
        if (normal != null && normal.name.length > 255) {
            logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: trimming name to 255 characters")
            normal = normal.copy(name = trimNameToKoreLockMax(normal.name))
            result = result.copy(normal = normal)
        }
        if (inverted != null && inverted.name.length > 255) {
            logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: trimming name to 255 characters")
            inverted = inverted.copy(name = trimNameToKoreLockMax(inverted.name))
            result = result.copy(inverted = inverted)
        }

        val cache = controllerState.cache as KoreLockApiCache
        val existingNames = mutableSetOf<String>()
        for (existing in cache.allAutoLockSchedule) {
            // Skip if this object refers to the same KoreLock object as either input
            if ((normal != null && refersToSameObject(existing, normal)) || (inverted != null && refersToSameObject(existing, inverted))) continue
            existingNames.add(existing.name)
        }

        // Check normal schedule name
        if (normal != null && existingNames.contains(normal.name)) {
            val newName = makeNameUnique(normal.name, existingNames)
            logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: checking (normal) AutoLockSchedule with id=${normal.id}, found existing AutoLockSchedule with same name '${normal.name}', will use new name: '$newName'")
            normal = normal.copy(name = newName)
            result = result.copy(normal = normal)
        }

        // Check inverted schedule name
        if (inverted != null && existingNames.contains(inverted.name)) {
            val newName = makeNameUnique(inverted.name, existingNames)
            logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: checking (inverted) AutoLockSchedule with id=${inverted.id}, found existing AutoLockSchedule with same name '${inverted.name}', will use new name: '$newName'")
            inverted = inverted.copy(name = newName)
            result = result.copy(inverted = inverted)
        }

        return result
    }

    private fun refersToSameObject(existing: AutoLockSchedule, result: AutoLockSchedule): Boolean {
        // If both objects have a non-null id, compare by id
        if (existing.id != null && result.id != null) {
            return existing.id == result.id
        }
        // If one or both has null id, compare by externalUuid if both have non-null externalUuid
        if (existing.externalUuid != null && result.externalUuid != null) {
            return existing.externalUuid == result.externalUuid
        }
        // If we can't definitively determine they're the same, assume they're different
        return false
    }

    private fun preProcessToAvoidBadRequest(controllerState: ControllerState, resultParam: Location, taskElementStr: String): Location {
        var result = resultParam

        // Trim the name to 255 characters if needed
        if (result.name.length > 255) {
            logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: trimming name to 255 characters")
            result = result.copy(name = trimNameToKoreLockMax(result.name))
        }

        // Check for name uniqueness
        val cache = controllerState.cache as KoreLockApiCache
        val existingNames = mutableSetOf<String>()

        for (existing in cache.allLocation) {
            // Skip if this object refers to the same KoreLock object as the input
            if (refersToSameObject(existing, result)) continue

            existingNames.add(existing.name)
        }

        // If the name already exists among different KoreLock objects, make it unique
        if (existingNames.contains(result.name)) {
            val newName = makeNameUnique(result.name, existingNames)
            logger.warn("${controllerState.logPrefix}preProcessToAvoidBadRequest: $taskElementStr: checking Location with id=${result.id}, found existing Location with same name '${result.name}', will use new name: '$newName'")
            result = result.copy(name = newName)
        }

        return result
    }

    private fun refersToSameObject(existing: Location, result: Location): Boolean {
        // If both objects have a non-null id, compare by id
        if (existing.id != null && result.id != null) {
            return existing.id == result.id
        }
        // If one or both has null id, compare by externalUuid if both have non-null externalUuid
        if (existing.externalUuid != null && result.externalUuid != null) {
            return existing.externalUuid == result.externalUuid
        }
        // If we can't definitively determine they're the same, assume they're different
        return false
    }
}
