package com.github.kr328.clash.service

import android.net.Uri
import android.os.Looper
import com.github.kr328.clash.common.constants.Authorities
import com.github.kr328.clash.servers.EngineClient
import com.github.kr328.clash.util.VpnStartObserver
import com.github.kr328.clash.util.VpnStartState
import com.github.kr328.clash.util.startClashService
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TunServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun <T> await(block: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            block()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun currentProfile() = app.contentResolver.call(
        Uri.parse("content://${Authorities.STATUS_PROVIDER}"), "currentProfile", null, null
    )?.getString("name")

    @Test
    fun startReachesReadyThroughTheEngineAndStopIsSeen() {
        ShadowVpnService.setPrepareResult(null)
        val observer = VpnStartObserver(app)
        assertNull(app.startClashService(true))
        val service = Robolectric.buildService(TunService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 0)

        assertEquals(VpnStartState.Result.Started, await { observer.state.result.value })
        observer.close()
        assertEquals("Local Profile@sample_channel", currentProfile())
        // the engine answers at ServerRepository.DEFAULT, and the profile load wrote the rules bundle
        assertEquals("unknown-op", EngineClient.call(JSONObject().put("op", "no-such-op")).getString("code"))
        val rules = JSONObject(app.filesDir.resolve("fwq/profile/active-rules.json").readText())
        assertEquals("fwq-rules-v1", rules.getString("runtimeRuleProfile"))

        service.destroy()
        assertNull(currentProfile())
        assertThrows(IOException::class.java) { EngineClient.call(JSONObject().put("op", "status")) }
    }

    @Test
    fun engineThatCannotStartStopsTheServiceWithItsReason() {
        ServerSocket(EngineClient.PORT, 1, InetAddress.getByName(EngineClient.HOST)).use {
            val observer = VpnStartObserver(app)
            val service = Robolectric.buildService(TunService::class.java).create()

            assertEquals("本地封包引擎启动失败", await { service.get().reason })
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            service.destroy()
            val result = await { observer.state.result.value }
            observer.close()
            assertEquals("本地封包引擎启动失败", (result as VpnStartState.Result.Failed).reason)
            assertNull(currentProfile())
        }
    }
}
