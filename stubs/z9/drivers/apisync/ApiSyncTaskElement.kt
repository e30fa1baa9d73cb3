// Stands in for the daemon's ApiSyncTaskElement: one object to update or delete remotely, with what the driver made
// of it.
package z9.drivers.apisync;

import z9.drivers.sync.SyncUpdateSpec
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

data class ApiSyncTaskElement(
    val syncStateElement: SyncStateElement,
    val syncObjType: SyncObjType,
    val domainClass: Class<*>,
    val domainObjId: Int,
    val obj: Any?,
    val syncUpdateSpec: SyncUpdateSpec?,
    val apiObjId: String?,
    var apiUpdate: Any? = null,
    var apiDelete: Any? = null,
) {
    val objUnid: Int
        get() = domainObjId
}
