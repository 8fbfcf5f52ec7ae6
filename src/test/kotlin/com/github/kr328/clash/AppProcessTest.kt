/*
 * Tests process-wide behaviour under Robolectric: the APK start check for the clash native
 * library, the crash screen after the bound service is lost, foreground visits with the running
 * state and broadcasts they publish, and the game network policy on the tun stack. Remote,
 * StatusProvider and the visibility function outlive one test, so each test starts hidden, and the
 * teardown destroys every screen the test opened and clears serviceRunning. open builds a plain
 * Activity and records its controller; await polls a probe while draining the main looper.
 */
package com.github.kr328.clash

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.core.SharedFunction
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.remote.BroadcastObserver
import com.github.kr328.clash.service.ClashService
import com.github.kr328.clash.service.StatusProvider
import com.github.kr328.clash.service.store.ServiceStore
import com.github.kr328.clash.service.util.GameVpnPolicy
import com.github.kr328.clash.store.AppStore
import com.github.kr328.clash.usage.AppUsageReporter
import com.github.kr328.clash.util.ApplicationObserver
import com.kk.beauty.R
import java.io.File
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
class AppProcessTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val screens = mutableListOf<ActivityController<*>>()

    /**
     * classId -1 is the visibility branch that ApplicationObserver also uses, so this sends the
     * same value it sends when its last started activity stops.
     */
    @Before fun hidden() {
        // Remote's binding outlives one test's application: start each test from a hidden app.
        SharedFunction(-1).invoke(false)
    }

    @After fun close() {
        // Stopping the screens runs the observer's stop callback, so the app ends hidden for the
        // next test.
        screens.forEach { it.pause().stop().destroy() }
        StatusProvider.serviceRunning = false
    }

    private fun open(): Activity = Robolectric.buildActivity(Activity::class.java).setup()
        .also { screens += it }.get()

    /**
     * Up to 250 rounds of idling the main looper and sleeping 20 ms, about 5 s in all. Posted work
     * runs before each probe, and the first non-null value is returned.
     */
    private fun <T : Any> await(read: () -> T?): T {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * A random name gives each call a new file: a zip with one empty entry at the given path. It
     * is used as the app's sourceDir, so the start check sees only that entry.
     */
    private fun apk(entry: String): File = File(app.cacheDir, "base-${UUID.randomUUID()}.apk").apply {
        ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry(entry)); it.closeEntry() }
    }

    @Test fun startCheckOpensBrokenScreenOnlyWhenTheApkLacksLibclash() {
        assertSame(app, Global.application)
        assertTrue(AppUsageReporter.installed.get())
        // The package's update time is set to 42, so AppStore.updatedAt reaching 42 later shows
        // that a passing check stored it; the failing check leaves 0.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime = 42L
        val home = open()

        app.applicationInfo.sourceDir = apk("lib/not-this-device/libclash.so").path
        Remote.launch()
        val started = await { shadowOf(app).nextStartedActivity }
        assertEquals(ApkBrokenActivity::class.java.name, started.component!!.className)
        assertTrue(home.isFinishing)
        assertEquals(0L, AppStore(app).updatedAt)
        // the check that the app's own start launched may have opened the screen too
        Thread.sleep(200)
        // Drains every started activity, so the assertNull below only sees what the second launch
        // starts.
        while (shadowOf(app).nextStartedActivity != null) Unit

        // With the library under the device's first supported ABI, the check passes: updatedAt
        // becomes 42 and no screen opens.
        app.applicationInfo.sourceDir = apk("lib/${Build.SUPPORTED_ABIS.first()}/libclash.so").path
        Remote.launch()
        await { AppStore(app).updatedAt.takeIf { it == 42L } }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun lostServiceFinishesActivitiesAndShowsCrashLogs() {
        // The crash screen must show the exception line written here.
        File(app.filesDir, "kk-last-crash.txt").writeText("Thread: main\njava.lang.IllegalStateException: boom")
        val home = open()
        assertFalse(home.isFinishing)
        // The bound service's process dies.
        shadowOf(app).boundServiceConnections.single()
            .onServiceDisconnected(ComponentName(app, ClashService::class.java))
        assertTrue(home.isFinishing)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(AppCrashedActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        val crashed = Robolectric.buildActivity(AppCrashedActivity::class.java, intent).setup().also { screens += it }
        val logs = await {
            crashed.get().findViewById<TextView>(R.id.logs_view)?.text?.toString()?.takeIf { it.isNotEmpty() }
        }
        assertTrue(logs, logs.contains("IllegalStateException: boom"))
    }

    @Test fun comingToTheFrontPublishesRunningAndFollowsBroadcasts() {
        // The provider reports running while the broadcast flag is false, so the true asserted
        // below comes from coming to the front.
        StatusProvider.currentProfile = "local"
        StatusProvider.serviceRunning = true
        Remote.broadcasts.clashRunning.value = false
        val visit = ApplicationObserver.foregroundVisit
        open()
        assertEquals(visit + 1, ApplicationObserver.foregroundVisit)
        assertEquals(true, Remote.broadcasts.clashRunning.value)
        assertEquals(1, shadowOf(app).boundServiceConnections.size)

        val stops = mutableListOf<String?>()
        val observer = object : BroadcastObserver {
            override fun onProfileUpdateCompleted(uuid: UUID?) {}
            override fun onProfileUpdateFailed(uuid: UUID?, reason: String?) {}
            override fun onStopped(reason: String?) { stops += reason }
        }
        Remote.broadcasts.addObserver(observer)
        try {
            // setPackage sends the broadcast only to this app's receivers.
            app.sendBroadcast(Intent(Intents.ACTION_CLASH_STOPPED).putExtra(Intents.EXTRA_REASON, "engine lost").setPackage(app.packageName))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(false, Remote.broadcasts.clashRunning.value)
            assertEquals("engine lost", stops.last())
            app.sendBroadcast(Intent(Intents.ACTION_CLASH_STARTED).setPackage(app.packageName))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(true, Remote.broadcasts.clashRunning.value)
        } finally {
            Remote.broadcasts.removeObserver(observer)
        }
        screens.removeAt(0).pause().stop().destroy()
        // Destroying the only screen hides the app and unbinds the one service connection.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)

        // Back in front, a broadcast still reaches the app once.
        open()
        Remote.broadcasts.addObserver(observer)
        try {
            app.sendBroadcast(Intent(Intents.ACTION_CLASH_STOPPED).setPackage(app.packageName))
            shadowOf(Looper.getMainLooper()).idle()
            // Exactly two stops after the reopen show that one receiver is registered, not one
            // more per visit.
            assertEquals(2, stops.size)
        } finally {
            Remote.broadcasts.removeObserver(observer)
        }
    }

    /**
     * The first run moves gvisor to system and sets both policy flags. Afterwards mixed is kept,
     * but gvisor set again is still rewritten to system.
     */
    @Test fun gamePolicyMovesOffGvisorOnce() {
        val store = ServiceStore(app)
        store.tunStackMode = "gvisor"
        GameVpnPolicy.configure(app)
        assertEquals("system", ServiceStore(app).tunStackMode)
        assertTrue(store.gameNetworkPolicyV2 && store.gameNetworkPolicyV3)

        store.tunStackMode = "mixed"
        GameVpnPolicy.configure(app)
        assertEquals("mixed", store.tunStackMode)
        store.tunStackMode = "gvisor"
        GameVpnPolicy.configure(app)
        assertEquals("system", store.tunStackMode)
    }
}
