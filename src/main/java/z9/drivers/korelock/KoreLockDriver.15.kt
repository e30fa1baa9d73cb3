package z9.drivers.korelock

import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.korelock.api.KoreLockApi
import z9.drivers.korelock.api.om.CredentialHolder
import z9.drivers.korelock.api.om.CredentialHolderWithGrants
import z9.drivers.korelock.api.om.Location
import z9.drivers.korelock.api.om.Lock
import z9.drivers.korelock.api.om.LockWithSettings
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
internal class KoreLockDriver : ApiSyncDriverBase<
  KoreLockApi,
  KoreLockApiCache,
  Domain2KoreLock,
  UnusedApiSyncSelectiveDeleteIterator,
  KoreLockPollEvtsIterator,
  KoreLockControllerStateExtension
  >(
    namespaceId = Z9_NAMESPACE_UUID,
) {

  inner class SyncAdapter_CredentialHolderWithGrants: SyncAdapter<CredentialHolderWithGrants>(
    objectClass = CredentialHolderWithGrants::class.java,
  ) {
    override fun getId(o: CredentialHolderWithGrants): String =
      o.credentialHolder.id!!
    override fun getExternalUuid(o: CredentialHolderWithGrants): String? =
      o.credentialHolder.externalUuid
    override fun toSyntheticUuid(sourceUnid: Int): String? =
      toSyntheticUuid(
        baseUuid = 0,
        sourceUnid = sourceUnid,
        source = KoreLockUuidSource.CRED_HOLDER_FROM_Z9_CRED,
      )
    override fun createCopyWithId(id: String?, o: CredentialHolderWithGrants): CredentialHolderWithGrants =
      CredentialHolderWithGrants(
        credentialHolder = CredentialHolder(
          id = id,
          externalUuid = o.credentialHolder.externalUuid,
          name = o.credentialHolder.name,
          email = o.credentialHolder.email,
          pin = o.credentialHolder.pin,
          cardNumber = o.credentialHolder.cardNumber,
          weekScheduleId = o.credentialHolder.weekScheduleId,
          holidayScheduleId = o.credentialHolder.holidayScheduleId,
          startTime = o.credentialHolder.startTime,
          endTime = o.credentialHolder.endTime,
        ),
        grants = ArrayList(o.grants),
      )

    override fun cacheGet(cache: KoreLockApiCache, id: String): CredentialHolderWithGrants? =
      cache.getCredentialHolderWithGrants(id)
    override fun cacheGetByExternalUuid(cache: KoreLockApiCache, externalUuid: String): CredentialHolderWithGrants? =
      cache.getCredentialHolderWithGrantsByExternalUuid(externalUuid)
    override fun cacheGetAll(cache: KoreLockApiCache): List<CredentialHolderWithGrants> =
      cache.getAllCredentialHolderWithGrants()
    override fun apiGet(api: KoreLockApi, id: String): CredentialHolderWithGrants? =
      api.getCredentialHolderWithGrants(id)
    override fun apiGetByExternalUuid(api: KoreLockApi, externalUuid: String): CredentialHolderWithGrants? =
      api.getCredentialHolderWithGrantsByExternalUuid(externalUuid)
    override fun apiUpdate(api: KoreLockApi, id: String, o: CredentialHolderWithGrants): CredentialHolderWithGrants =
      api.updateCredentialHolderWithGrants(id, o)
    override fun apiUpdateByExternalUuid(api: KoreLockApi, externalUuid: String, o: CredentialHolderWithGrants):CredentialHolderWithGrants  =
      api.updateCredentialHolderWithGrantsByExternalUuid(externalUuid, o)
    override fun cacheUpdate(cache: KoreLockApiCache, o: CredentialHolderWithGrants) {
      cache.updateCredentialHolderWithGrants(o)
    }
    override fun apiCreate(api: KoreLockApi, o: CredentialHolderWithGrants): CredentialHolderWithGrants =
      api.createCredentialHolderWithGrants(o)
    override fun cacheCreate(cache: KoreLockApiCache, o: CredentialHolderWithGrants) {
      cache.createCredentialHolderWithGrants(o)
    }
    override fun apiDelete(api: KoreLockApi, id: String) {
      api.deleteCredentialHolderWithGrants(id)
    }
    override fun apiDeleteByExternalUuid(api: KoreLockApi, externalUuid: String) {
      api.deleteCredentialHolderWithGrantsByExternalUuid(externalUuid)
    }
    override fun cacheDelete(cache: KoreLockApiCache, id: String) {
      cache.deleteCredentialHolderWithGrants(id)
    }
    override fun cacheDeleteByExternalUuid(cache: KoreLockApiCache, externalUuid: String) {
      cache.deleteCredentialHolderWithGrantsByExternalUuid(externalUuid)
    }
  }

  inner class SyncAdapter_Location : SyncAdapter<Location>(
    objectClass = Location::class.java,
  ) {
    override fun getId(o: Location): String =
      o.id!!
    override fun getExternalUuid(o: Location): String? =
      o.externalUuid
    override fun toSyntheticUuid(sourceUnid: Int): String? =
      toSyntheticUuid(
        baseUuid = 0,
        sourceUnid = sourceUnid,
        source = KoreLockUuidSource.LOCATION_FROM_Z9_SITE,
      )
    override fun createCopyWithId(id: String?, o: Location): Location =
      Location(
        id = id,
        externalUuid = o.externalUuid,
        name = o.name,
        address = o.address,
        timezone = o.timezone,
      )
    override fun cacheGet(cache: KoreLockApiCache, id: String): Location? =
      cache.getLocation(id)
    override fun cacheGetByExternalUuid(cache: KoreLockApiCache, externalUuid: String): Location? =
      cache.getLocationByExternalUuid(externalUuid)
    override fun cacheGetAll(cache: KoreLockApiCache): List<Location> =
      cache.getAllLocation()
    override fun apiGet(api: KoreLockApi, id: String): Location? =
      api.getLocation(id)
    override fun apiGetByExternalUuid(api: KoreLockApi, externalUuid: String): Location? =
      api.getLocationByExternalUuid(externalUuid)
    override fun apiUpdate(api: KoreLockApi, id: String, o: Location): Location =
      api.updateLocation(id, o)
    override fun apiUpdateByExternalUuid(api: KoreLockApi, externalUuid: String, o: Location): Location =
      api.updateLocationByExternalUuid(externalUuid, o)
    override fun cacheUpdate(cache: KoreLockApiCache, o: Location) {
      cache.updateLocation(o)
    }
    override fun apiCreate(api: KoreLockApi, o: Location): Location =
      api.createLocation(o)
    override fun cacheCreate(cache: KoreLockApiCache, o: Location) {
      cache.createLocation(o)
    }
    override fun apiDelete(api: KoreLockApi, id: String) {
      api.deleteLocation(id)
    }
    override fun apiDeleteByExternalUuid(api: KoreLockApi, externalUuid: String) {
      api.deleteLocationByExternalUuid(externalUuid)
    }
    override fun cacheDelete(cache: KoreLockApiCache, id: String) {
      cache.deleteLocation(id)
    }
    override fun cacheDeleteByExternalUuid(cache: KoreLockApiCache, externalUuid: String) {
      cache.deleteLocationByExternalUuid(externalUuid)
    }
  }

  inner class SyncAdapter_LockWithSettings : SyncAdapter<LockWithSettings>(
    objectClass = LockWithSettings::class.java,
  ) {
    override fun getId(o: LockWithSettings): String =
      o.lock.id!!
    override fun getExternalUuid(o: LockWithSettings): String? =
      null
    override fun toSyntheticUuid(sourceUnid: Int): String? =
      null
    override fun createCopyWithId(id: String?, o: LockWithSettings): LockWithSettings =
      LockWithSettings(
        lock = Lock(
          id = id,
          name = o.lock.name,
          locationId = o.lock.locationId,
          serialNumber = o.lock.serialNumber,
        ),
        settings = o.settings,
      )
    override fun cacheGet(cache: KoreLockApiCache, id: String): LockWithSettings? =
      cache.getLockWithSettings(id)
    override fun cacheGetByExternalUuid(cache: KoreLockApiCache, externalUuid: String): LockWithSettings? =
      throw UnsupportedOperationException("cacheGetByExternalUuid not supported for LockWithSettings")
    override fun cacheGetAll(cache: KoreLockApiCache): List<LockWithSettings> =
      cache.getAllLockWithSettings()
    override fun apiGet(api: KoreLockApi, id: String): LockWithSettings? =
      api.getLockWithSettings(id)
    override fun apiGetByExternalUuid(api: KoreLockApi, externalUuid: String): LockWithSettings? =
      throw UnsupportedOperationException("apiGetByExternalUuid not supported for LockWithSettings")
    override fun apiUpdate(api: KoreLockApi, id: String, o: LockWithSettings): LockWithSettings {
      // Only the name and location of the lock are sent on update
      val copyOfLock = Lock(
        name = o.lock.name,
        locationId = o.lock.locationId,
        serialNumber = null,
      )
      val copyOfLockWithSettings = LockWithSettings(
        lock = copyOfLock,
        settings = o.settings,
      )
      return api.updateLockWithSettings(id, copyOfLockWithSettings)
    }
    override fun apiUpdateByExternalUuid(api: KoreLockApi, externalUuid: String, o: LockWithSettings): LockWithSettings =
      throw UnsupportedOperationException("apiUpdateByExternalUuid not supported for LockWithSettings")
    override fun cacheUpdate(cache: KoreLockApiCache, o: LockWithSettings) {
      cache.updateLockWithSettings(o)
    }
    override fun apiCreate(api: KoreLockApi, o: LockWithSettings): LockWithSettings =
      api.createLockWithSettings(o)
    override fun cacheCreate(cache: KoreLockApiCache, o: LockWithSettings) {
      cache.createLockWithSettings(o)
    }
    override fun apiDelete(api: KoreLockApi, id: String) {
      api.deleteLockWithSettings(id)
    }
    override fun apiDeleteByExternalUuid(api: KoreLockApi, externalUuid: String) {
      throw UnsupportedOperationException("apiDeleteByExternalUuid not supported for LockWithSettings")
    }
    override fun cacheDelete(cache: KoreLockApiCache, id: String) {
      cache.deleteLockWithSettings(id)
    }
    override fun cacheDeleteByExternalUuid(cache: KoreLockApiCache, externalUuid: String) {
      throw UnsupportedOperationException("cacheDeleteByExternalUuid not supported for LockWithSettings")
    }
    override fun noRelevantChange(a: LockWithSettings, b: LockWithSettings): Boolean =
      (
        createCopyWithId(getId(a), a) ==
          createCopyWithId(getId(b), b)
      )
  }

}
