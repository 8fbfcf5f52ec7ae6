package com.github.kr328.clash

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.graphics.Insets
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.github.kr328.clash.common.constants.Intents
import com.github.kr328.clash.design.MainDesign
import com.github.kr328.clash.design.store.UiStore
import com.github.kr328.clash.service.StatusProvider
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.startup.BrandIntroView
import com.github.kr328.clash.startup.CharityIntroView
import com.github.kr328.clash.startup.WelcomeAudio
import com.github.kr328.clash.util.ApplicationObserver
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class StartupUpdatesTest {
    private val app = RuntimeEnvironment.getApplication()
    private var screen: ActivityController<MainActivity>? = null
    private val activity get() = screen!!.get()

    @After fun close() {
        screen?.pause()?.stop()?.destroy()
        System.clearProperty(UPDATE_SOURCE)
        StatusProvider.serviceRunning = false
    }

    private fun launcher() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, MainActivity::class.java)

    private fun open(intent: Intent = Intent(app, MainActivity::class.java), notificationsGranted: Boolean = true) {
        // Frames (the intro's clock) run only as the test advances the time.
        ShadowChoreographer.setPaused(true)
        if (notificationsGranted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        else shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        screen?.pause()?.stop()?.destroy()
        screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idleFor(20)
        await("home design") { activity.design }
    }

    @Test fun launcherStartPlaysBrandThenCharityAndEndsOnHome() {
        open(launcher())
        val intro = activity.startupIntro!!
        assertTrue(intro.dialog.isShowing)
        assertTrue(intro.root.getChildAt(0) is BrandIntroView)
        idleFor(2_400)
        val charity = intro.root.getChildAt(0) as CharityIntroView
        // New system bar insets at the same size reach the text's padding.
        val body = ((charity.getChildAt(1) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1)
        val bottom = IntArray(2)
        for (i in 0..1) {
            charity.dispatchApplyWindowInsets(WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 0, 0, 40 + 80 * i)).build())
            charity.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            bottom[i] = body.paddingBottom
        }
        assertEquals(80, bottom[1] - bottom[0])
        idleFor(4_700)
        assertTrue(intro.closed)
        assertFalse(intro.dialog.isShowing)
        assertNull(activity.startupIntro)
    }

    @Test fun skippedCharityEndsAfterTheBrandAndTheIntroSurvivesRecreation() {
        UiStore(app).skipCharityIntro = true
        open(launcher())
        idleFor(1_000)
        val variant = activity.startupIntro!!.variant
        recreate()
        val intro = activity.startupIntro!!
        assertEquals(variant, intro.variant)
        assertTrue(intro.position() in 900L..1_200L)
        assertTrue(intro.dialog.isShowing)
        idleFor(1_300)
        assertTrue(intro.fading)
        assertTrue(intro.root.getChildAt(0) is BrandIntroView)
        idleFor(400)
        assertTrue(intro.closed)
        assertNull(activity.startupIntro)
    }

    @Test fun onlyAFreshLauncherStartPlaysTheIntro() {
        open()
        assertNull(activity.startupIntro)
        open(launcher().addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        assertNull(activity.startupIntro)
    }

    @Test fun notificationIsAskedOnceThenTheWelcomePlaysOncePerVisit() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        open(notificationsGranted = false)
        focus()
        val request = await("notification request") { shadowOf(activity).lastRequestedPermission }
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        assertNull(WelcomeAudio.playback)

        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        await("welcome playing") {
            WelcomeAudio.playback?.takeIf { shadowOf(it.player).state == ShadowMediaPlayer.State.STARTED }
        }
        idleFor(600)
        assertNull(WelcomeAudio.playback)
        assertEquals(ApplicationObserver.foregroundVisit, activity.welcomedVisit)

        // The same visit is not welcomed twice, and a recreated activity does not ask again.
        screen!!.pause().resume()
        idleFor(100)
        assertNull(WelcomeAudio.playback)
        recreate()
        idleFor(100)
        assertNull(shadowOf(activity).lastRequestedPermission)

        // A new visit with the welcome switched off stays silent.
        UiStore(app).welcomeAudioEnabled = false
        screen!!.pause().stop().start().resume()
        focus()
        idleFor(100)
        assertNull(WelcomeAudio.playback)
    }

    @Test fun aNewerVersionShowsTheUpdateDialogAndBlocksTheVpnStart() {
        publishUpdate("2.0.1")
        open()
        val dialog = await("update dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        assertEquals("发现新版本 2.0.1", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("当前版本：1.8\n\n更新内容\n修复问题", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(shadowOf(dialog).isCancelable)

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/nt.apk", opened.dataString)
        assertTrue(dialog.isShowing)

        while (shadowOf(app).nextStartedService != null) Unit
        activity.design!!.request(MainDesign.Request.ToggleStatus)
        idleFor(100)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(activity.runtimePromptGate.apkUpdateRequired)
    }

    @Test fun theSameVersionOrNoPublishedUpdateShowsNoPrompt() {
        publishUpdate("1.8.0")
        open()
        await("update check") { activity.runtimePromptGate.apkCheckFinished.takeIf { it } }
        assertFalse(activity.runtimePromptGate.apkUpdateRequired)
        assertNull(ShadowDialog.getLatestDialog())

        System.clearProperty(UPDATE_SOURCE)
        open()
        await("update check") { activity.runtimePromptGate.apkCheckFinished.takeIf { it } }
        assertNull(activity.pendingApkUpdate)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test fun shortcutsReachExternalControlWhichStartsAndStopsTheVpn() {
        open()
        val shortcuts = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.sortedBy { it.rank }
        assertEquals(listOf("toggle_clash", "start_clash", "stop_clash"), shortcuts.map { it.id })
        val (toggle, start, stop) = shortcuts.map { it.intent!! }
        assertEquals(
            listOf(Intents.ACTION_TOGGLE_CLASH, Intents.ACTION_START_CLASH, Intents.ACTION_STOP_CLASH),
            listOf(toggle.action, start.action, stop.action)
        )
        assertTrue(listOf(toggle, start, stop).all { it.component!!.className == ExternalControlActivity::class.java.name })
        while (shadowOf(app).nextStartedService != null) Unit

        // Start without VPN consent: refused, then granted.
        val refused = control(start)
        shadowOf(refused).receiveResult(shadowOf(refused).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("VPN 权限未授予", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(refused.isFinishing)

        val granted = control(toggle)
        ShadowVpnService.setPrepareResult(null)
        shadowOf(granted).receiveResult(shadowOf(granted).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(TunService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(granted.isFinishing)

        // Running: toggle and stop both stop it; start does not start it twice.
        StatusProvider.currentProfile = "local"
        StatusProvider.serviceRunning = true
        assertTrue(control(start).isFinishing)
        assertNull(shadowOf(app).nextStartedService)
        control(toggle)
        assertEquals(TunService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        while (shadowOf(app).nextStoppedService != null) Unit
        assertTrue(control(stop).isFinishing)
        assertEquals(TunService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    /** The window gets the focus once its first frame has been laid out. */
    private fun focus() = await("window focus") {
        idleFor(16)
        if (activity.window.decorView.isLaidOut) screen!!.windowFocusChanged(true)
        activity.hasWindowFocus().takeIf { it }
    }

    /** Recreation as the system does it: state saved, the activity destroyed and built again from it. */
    private fun recreate() {
        val saved = Bundle()
        val intent = activity.intent
        screen!!.pause().stop().saveInstanceState(saved).destroy()
        screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup(saved)
        idleFor(20)
    }

    private fun control(intent: Intent): Activity =
        Robolectric.buildActivity(ExternalControlActivity::class.java, intent).setup().get()

    private fun publishUpdate(version: String) {
        val file = File(app.cacheDir, "update.txt")
        file.writeText("更新[开]更新\n版本号[$version]版本号\n更新地址[https://example.com/nt.apk]更新地址\n更新内容[修复问题]内容更新\n")
        System.setProperty(UPDATE_SOURCE, file.path)
    }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun <T : Any> await(what: String, millis: Long = 15_000, probe: () -> T?): T {
        val end = System.currentTimeMillis() + millis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private companion object {
        const val UPDATE_SOURCE = "fwq.update.source"
    }
}
