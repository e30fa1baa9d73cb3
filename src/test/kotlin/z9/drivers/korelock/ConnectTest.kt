package z9.drivers.korelock

import org.junit.jupiter.api.Test
import z9.drivers.korelock.api.KoreLockApi
import z9.drivers.apisync.KoreLockHarness
import kotlin.test.assertNotNull

class ConnectTest {
    @Test
    fun `connects with client credentials`() {
        KoreLockHarness().use { h: KoreLockHarness ->
            val unid = h.addController()
            h.startDriver()
            h.awaitOnline(unid)
            assertNotNull((h.state(unid).api as KoreLockApi?)?.accessToken)
        }
    }
}
