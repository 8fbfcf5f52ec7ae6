/*
 * Drives the simple launcher screen by its visible labels. Each test gets a freshly set-up
 * MainActivity with VPN consent pre-granted, clicks views found by exact text, and waits for texts
 * or for intents recorded by the shadow application. runVpnService takes the TunService start
 * intent and runs the service as the system would, keeping each controller so @After destroys it
 * after the activity. await idles the main looper each round for up to 15 s of wall time. Tests
 * that need timeouts to fire advance the looper clock themselves with idleFor.
 */
package com.kk.beauty

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.github.kr328.clash.servers.EngineClient
import com.github.kr328.clash.servers.WardrobeOverlayService
import com.github.kr328.clash.service.TunService
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class SimpleScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var screen: ActivityController<MainActivity>
    private val services = mutableListOf<ServiceController<TunService>>()
    /**
     * Reads through the controller on every access, so it always refers to the activity set up for
     * the current test.
     */
    private val activity get() = screen.get()

    @Before fun open() {
        ShadowVpnService.setPrepareResult(null)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After fun close() {
        screen.pause().stop().destroy()
        services.forEach { it.destroy() }
    }

    @Test fun probeShowsWhetherTheEngineRunsAndKeepsItsEvidence() {
        awaitText("本机引擎未启动")
        // start is expected to return null here, and the service it asks for is then run by
        // runVpnService.
        assertNull(RuntimeBridge.start(app))
        runVpnService()
        awaitText("本机引擎已连接")
        // The probe writes its results to this file; mode and status both have to report
        // beautify-only.
        val evidence = JSONObject(File(app.filesDir, "kk-engine-evidence.json").readText())
        assertTrue(evidence.getJSONObject("mode").getBoolean("ok"))
        assertTrue(evidence.getJSONObject("mode").getBoolean("beautifyOnly"))
        assertTrue(evidence.getJSONObject("status").getBoolean("beautifyOnly"))
        assertTrue(activity.shows("停止游戏美化"))
    }

    @Test fun startAsksForConsentThenConnectsAndStopWaitsForTheService() {
        // A non-null prepare result makes the click launch the consent intent for a result, with
        // request code 81.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        activity.click("启动游戏美化")
        val consent = await("consent") { shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode == 81 } }
        ShadowVpnService.setPrepareResult(null)
        // An engine that has not answered yet does not hold up the screen.
        ServerSocket(EngineClient.PORT, 1, InetAddress.getByName(EngineClient.HOST)).use {
            val returned = System.currentTimeMillis()
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
            // Handing back consent must return within 5 s even though the engine cannot be
            // reached.
            assertTrue(System.currentTimeMillis() - returned < 5_000)
        }
        runVpnService()
        awaitText("本机引擎已连接")
        activity.click("停止游戏美化")
        await("service stopped") { shadowOf(app).nextStoppedService?.takeIf { it.component?.className == TunService::class.java.name } }
        // The controller is removed as it is destroyed, so @After does not destroy it again.
        services.removeAt(0).destroy()
        awaitText("本机引擎已停止", "启动游戏美化")
    }

    @Test fun refusedConsentAndAnEngineThatNeverAnswersEndTheStart() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        activity.click("启动游戏美化")
        val consent = await("consent") { shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode == 81 } }
        // Cancelling consent ends the start with the authorisation message.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        awaitText("需要 VPN 授权")

        ShadowVpnService.setPrepareResult(null)
        activity.click("启动游戏美化")
        awaitText("正在建立本机通道…")
        // 31 s of looper time lets the engine wait run out, since nothing ever runs the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        awaitText("引擎连接超时")
    }

    @Test fun overlayButtonAsksForThePermissionOrOpensThePanel() {
        // Earlier intents are drained first, so the next recorded activity is the one this click
        // started.
        drainStartedActivities()
        activity.click("打开悬浮窗")
        // Overlay drawing is not allowed yet, so the click sends the user to the overlay
        // permission settings.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        activity.click("打开悬浮窗")
        await("overlay service") { shadowOf(app).nextStartedService?.takeIf { it.component?.className == WardrobeOverlayService::class.java.name } }
    }

    @Test fun gameButtonStartsTheEngineFirstAndOpensTheGameWhenInstalled() {
        // The engine is started first and connected before the game lookup fails with a toast.
        activity.click("启动并进入游戏")
        runVpnService()
        awaitText("本机引擎已连接")
        assertEquals("尚未安装和平精英", ShadowToast.getTextOfLatestToast())

        val game = "com.tencent.tmgp.pubgmhd"
        val pm = shadowOf(app.packageManager)
        // The package is installed and given a launcher activity, so a MAIN/LAUNCHER intent for it
        // resolves.
        pm.installPackage(PackageInfo().apply { packageName = game; applicationInfo = ApplicationInfo().apply { packageName = game } })
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(game),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = game; name = "$game.Launcher" } })
        drainStartedActivities()
        activity.click("启动并进入游戏")
        assertEquals(game, shadowOf(app).nextStartedActivity.component?.packageName)
    }

    @Test fun settingsButtonOpensTheSettingsScreen() {
        drainStartedActivities()
        activity.click("网络与高级设置")
        assertEquals("com.github.kr328.clash.SettingsActivity", shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test fun crashIsSavedAndHandedOn() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        try {
            // Earlier tests of this run have installed the reporter already; start over for this one.
            CrashReporter::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
            // This handler stands as the previous default, so the test can see whether the
            // reporter hands the crash on.
            Thread.setDefaultUncaughtExceptionHandler { _, error -> handedOn = error }
            // Setting up the activity installs the reporter over the handler set just before.
            Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
            val crash = IllegalStateException("boom")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
            val saved = File(app.filesDir, "kk-last-crash.txt").readText()
            // The saved report starts with the app name and version, followed by the error text.
            assertTrue(saved.startsWith("KK美化 1.9.5 · "))
            assertTrue(saved.contains("IllegalStateException: boom"))
            assertSame(crash, handedOn)
        } finally {
            // The runner's own handler is restored even if an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    // The VPN service that RuntimeBridge.start asked for, run as the system would run it.
    private fun runVpnService() {
        val intent = await("vpn service") { shadowOf(app).nextStartedService?.takeIf { it.component?.className == TunService::class.java.name } }
        services += Robolectric.buildService(TunService::class.java, intent).create().startCommand(0, 0)
    }

    private fun drainStartedActivities() {
        // Each nextStartedActivity call removes one recorded intent, so the loop empties the list.
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    private fun <T : Any> await(what: String, probe: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            // idle() runs only tasks that are already due and does not move the looper clock.
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private fun awaitText(vararg texts: String) = await(texts.joinToString()) { texts.all { activity.shows(it) }.takeIf { it } }

    /**
     * Yields the view and all its descendants in depth-first pre-order.
     */
    private fun views(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
    }

    private fun Activity.shows(text: String) = views(window.decorView).any { it is TextView && it.text.toString() == text }

    private fun Activity.click(text: String) {
        // Clicks the first view with exactly that text, without walking up to a clickable parent,
        // and throws if none exists.
        views(window.decorView).first { it is TextView && it.text.toString() == text }.performClick()
    }
}
