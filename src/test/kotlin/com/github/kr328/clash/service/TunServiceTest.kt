/*
 * Exercises the VPN start and stop path under Robolectric. MainActivity's connection card asks for
 * TunService, and the test builds and runs that service as the system would. Results are read back
 * through the status content provider, through EngineClient calls to the engine's local port, and
 * through files the engine writes. @Before pre-grants VPN consent and overlay drawing. @After
 * tears down the screen and, only while StatusProvider still reports the service running, the
 * service.
 */
package com.github.kr328.clash.service

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.github.kr328.clash.MainActivity
import com.github.kr328.clash.common.constants.Authorities
import com.github.kr328.clash.servers.EngineClient
import com.github.kr328.clash.util.VpnStartObserver
import com.github.kr328.clash.util.VpnStartState
import com.kk.beauty.R
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TunServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private var screen: ActivityController<MainActivity>? = null
    private var tun: ServiceController<TunService>? = null

    /**
     * A null prepare result means VpnService.prepare needs no consent intent, so starts go
     * straight through.
     */
    @Before fun consent() {
        ShadowVpnService.setPrepareResult(null)
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After fun close() {
        screen?.pause()?.stop()?.destroy()
        // Tests that already stopped and destroyed the service leave serviceRunning false, so it
        // is not destroyed twice.
        if (StatusProvider.serviceRunning) tun?.destroy()
    }

    /** Waits with the main looper's clock going along, so that delays on the main thread run. */
    private fun <T> await(block: () -> T?): T {
        // The 15 s deadline is wall-clock time. Each round first advances the looper's own clock
        // by 20 ms, so delayed main-thread posts fire well before real time would allow.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            block()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Yields null when the provider returns no bundle or the bundle has no name, which the stop
     * tests read as no profile loaded.
     */
    private fun currentProfile() = app.contentResolver.call(
        Uri.parse("content://${Authorities.STATUS_PROVIDER}"), "currentProfile", null, null
    )?.getString("name")

    private fun card(): TextView = screen!!.get().findViewById(R.id.connection_title)

    /**
     * The card text is compared with the resolved string, so the check follows the resource's
     * current translation.
     */
    private fun awaitCard(title: Int) = await { card().text.takeIf { it == app.getString(title) } }

    /**
     * Builds a fresh MainActivity and waits for its design to exist before clicking. It returns
     * the next started-service intent aimed at TunService and skips any others.
     */
    private fun clickCard(): Intent {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        await { screen!!.get().design }
        screen!!.get().findViewById<View>(R.id.connection_card).performClick()
        return await { shadowOf(app).nextStartedService?.takeIf { it.component?.className == TunService::class.java.name } }
    }

    /** Clicks the connection card and runs the TunService that it starts. */
    private fun startFromCard() {
        // The service gets the card's own intent, and startCommand(0, 0) passes no flags and start
        // id 0.
        tun = Robolectric.buildService(TunService::class.java, clickCard()).create().startCommand(0, 0)
        awaitCard(R.string.nt_home_connected)
    }

    @Test
    fun connectionCardStartsTheVpnThroughTheEngine() {
        startFromCard()
        assertEquals("Local Profile@sample_channel", currentProfile())
        // the engine answers at ServerRepository.DEFAULT, and its profile load wrote the rules bundle
        assertEquals("unknown-op", EngineClient.call(JSONObject().put("op", "no-such-op")).getString("code"))
        val rules = JSONObject(app.filesDir.resolve("fwq/profile/active-rules.json").readText())
        assertEquals("fwq-rules-v1", rules.getString("runtimeRuleProfile"))
    }

    @Test
    fun connectionCardStopsTheVpnOnceStatusProviderSeesItStopped() {
        startFromCard()
        // A second click on the connected card asks for the stop.
        screen!!.get().findViewById<View>(R.id.connection_card).performClick()
        await { shadowOf(app).nextStoppedService?.takeIf { it.component?.className == TunService::class.java.name } }
        // The stop intent is only recorded by Robolectric, so the test destroys the service itself
        // to finish the stop.
        tun!!.destroy()
        awaitCard(R.string.nt_home_stopped)
        assertNull(currentProfile())
        // With the engine gone, connecting fails with an IOException instead of returning a reply.
        assertThrows(IOException::class.java) { EngineClient.call(JSONObject().put("op", "status")) }
    }

    @Test
    fun statusProviderPreparesTheNativeRuntime() {
        val ready = app.contentResolver.call(
            Uri.parse("content://${Authorities.STATUS_PROVIDER}"), "prepareNativeRuntime", null, null
        )!!
        assertEquals("ready", ready.getString("state"))
        // The runtime is prepared in the calling process, so the reported pid is the test's own.
        assertEquals(android.os.Process.myPid(), ready.getInt("pid"))
        // libfwq is loaded: its natives answer (no engine runs, so the packet error says so)
        assertTrue(com.github.kr328.clash.core.fwq.NativePackets.error(1L) != null)
    }

    /**
     * The start intent is never turned into a running service, so readiness never comes. 16 s of
     * looper time passes the 15 s limit, which raises the toast and the stop.
     */
    @Test
    fun startThatNeverGetsReadyStopsAfterFifteenSeconds() {
        clickCard()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        await { ShadowToast.getTextOfLatestToast()?.takeIf { it == "VPN 启动超时，请检查本地引擎状态" } }
        await { shadowOf(app).nextStoppedService?.takeIf { it.component?.className == TunService::class.java.name } }
    }

    @Test
    fun engineThatCannotStartStopsTheServiceWithItsReason() {
        // Holding the engine's port first keeps the engine from starting. use releases the port
        // when the block ends.
        ServerSocket(EngineClient.PORT, 1, InetAddress.getByName(EngineClient.HOST)).use {
            // The observer is created before the service, so it is already watching when the
            // failure is published.
            val observer = VpnStartObserver(app)
            val service = Robolectric.buildService(TunService::class.java).create()

            await { shadowOf(service.get()).isStoppedBySelf.takeIf { it } }
            assertEquals("本地封包引擎启动失败", service.get().reason)
            service.destroy()
            // The observer's result is read only after the service is destroyed.
            val result = await { observer.state.result.value }
            observer.close()
            assertEquals("本地封包引擎启动失败", (result as VpnStartState.Result.Failed).reason)
            assertNull(currentProfile())
        }
    }
}
