/*
 * Tests MainActivity's home and settings pages under Robolectric: the state it opens with, the
 * notice fetched from the engine, mode switching by card and by dialog, a switch cancelled when
 * the VPN will not stop, the settings switches and the overlay rows. Helpers find views by their
 * shown text by walking the view tree from the window's decor view. await polls a probe while
 * draining the main looper and fails with a named message at its deadline. Teardown destroys the
 * screen, closes the LocalPacketEngine only when this test started it, and clears serviceRunning.
 */
package com.github.kr328.clash

import android.app.Activity
import android.app.Service
import android.content.DialogInterface
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.github.kr328.clash.core.fwq.PersonalProfileStore
import com.github.kr328.clash.design.store.UiStore
import com.github.kr328.clash.design.view.BrowserUrlSpan
import com.github.kr328.clash.servers.EngineClient
import com.github.kr328.clash.servers.FeatureModeStore
import com.github.kr328.clash.servers.ServerRepository
import com.github.kr328.clash.servers.WardrobeOverlayService
import com.github.kr328.clash.service.StatusProvider
import com.github.kr328.clash.service.util.LocalPacketEngine
import com.kk.beauty.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    /** Only a host for the engine stand-in, which a test starts without the VPN. */
    class EngineHost : Service() {
        override fun onBind(intent: Intent?): IBinder? = null
    }

    private val app = RuntimeEnvironment.getApplication()
    private var screen: ActivityController<MainActivity>? = null
    private var engine: LocalPacketEngine? = null
    private val activity get() = screen!!.get()

    @After fun close() {
        screen?.pause()?.stop()?.destroy()
        // Null when startEngine found an engine already answering; that engine is left running.
        engine?.close()
        StatusProvider.serviceRunning = false
    }

    private fun open() {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The design is polled because it can still be null when setup returns.
        await("home design") { activity.design }
    }

    @Test fun opensStoppedWithTheStoredModeAndTheCachedNotice() {
        // The mode is stored before opening, so the selected features card shows it was read at
        // start.
        FeatureModeStore.setEnabled(app, true)
        ServerRepository(app).noticeCache.edit().putString("content", "缓存的公告").commit()
        open()
        awaitText("未连接", "点按启动 VPN", "缓存的公告", "公告", "首页", "设置")
        assertTrue(view(R.id.home_brand).text.startsWith("NT 游戏美化"))
        assertTrue(viewOf<View>(R.id.feature_mode_features).isSelected)
        assertFalse(viewOf<View>(R.id.feature_mode_beautify).isSelected)
        assertFalse(viewOf<View>(R.id.settings_scroll).isShown)
    }

    @Test fun noticeComesFromTheEngineWithOnlyWebLinksClickable() {
        startEngine()
        // One https link and one mailto link. After rendering, only the https link stays a
        // URLSpan, and it is a BrowserUrlSpan.
        val html = "<b>新版</b> 见 <a href=\"https://example.com/n\">说明</a> <a href=\"mailto:a@b.c\">信</a>"
        // The engine's notice op stores the HTML that the screen then fetches; the raw HTML, tags
        // included, is also written to the notice cache.
        EngineClient.call(JSONObject().put("op", "notice").put("content", html))
        open()
        awaitText("新版 见 说明 信")
        val text = view(R.id.notice_text).text as Spanned
        val links = text.getSpans(0, text.length, android.text.style.URLSpan::class.java)
        assertEquals(1, links.size)
        assertTrue(links[0] is BrowserUrlSpan)
        assertEquals(html, ServerRepository(app).noticeCache.getString("content", null))
        links[0].onClick(view(R.id.notice_text))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/n", opened.dataString)
    }

    @Test fun modeCardsAndTheModeDialogSwitchAndKeepTheMode() {
        open()
        viewOf<View>(R.id.feature_mode_features).performClick()
        // Both the store and the card's selection are awaited, since the switch does not finish
        // within the click.
        await("features mode") { FeatureModeStore.enabled(app).takeIf { it && viewOf<View>(R.id.feature_mode_features).isSelected } }

        activity.design!!.setSettingsOpen(true)
        click("使用模式")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 0 of the mode dialog is the beautify mode, which stores enabled as false.
        shadowOf(dialog.listView).performItemClick(0)
        await("beautify mode") { (!FeatureModeStore.enabled(app) && viewOf<View>(R.id.feature_mode_beautify).isSelected).takeIf { it } }
    }

    @Test fun aModeSwitchIsCancelledWhileTheVpnDoesNotStop() {
        open()
        // Running is set after opening, so the switch must stop the VPN first. Nothing here clears
        // the flag, so the stop never completes.
        StatusProvider.serviceRunning = true
        viewOf<View>(R.id.feature_mode_features).performClick()
        // Allows 20 s, more than await's default 15 s, for the screen to give up on the stop and
        // show its failure toast.
        await("failure message", 20_000) { ShadowToast.getTextOfLatestToast()?.takeIf { it == "切换前停止 VPN 失败" } }
        // The cancelled switch leaves the stored mode at false, and the cards are enabled again
        // afterwards.
        assertFalse(FeatureModeStore.enabled(app))
        await("cards enabled") { viewOf<View>(R.id.feature_mode_features).isEnabled.takeIf { it } }
    }

    @Test fun settingsPageKeepsItsSwitchesAndReturnsHome() {
        open()
        click("设置")
        await("settings page") { viewOf<View>(R.id.settings_scroll).isShown.takeIf { it } }
        val store = UiStore(app)
        val welcome = store.welcomeAudioEnabled
        viewOf<View>(R.id.settings_welcome).performClick()
        // Each switch writes through at once: a fresh UiStore reads the inverted value.
        assertEquals(!welcome, UiStore(app).welcomeAudioEnabled)
        val skip = store.skipCharityIntro
        viewOf<View>(R.id.settings_skip_charity).performClick()
        assertEquals(!skip, UiStore(app).skipCharityIntro)

        val battleName = viewOf<View>(R.id.settings_battle_name)
        await("profile read") { battleName.isEnabled.takeIf { it } }
        battleName.performClick()
        await("saved") { ShadowToast.getTextOfLatestToast()?.takeIf { it == "设置已保存，悬浮窗设置已同步" } }
        assertTrue(PersonalProfileStore.read(app).getBoolean("battleNameEnabled"))

        activity.onBackPressedDispatcher.onBackPressed()
        await("home page") { viewOf<View>(R.id.home_scroll).isShown.takeIf { it } }
    }

    @Test fun overlayRowsFollowThePermissionAndTheVpn() {
        open()
        activity.design!!.setSettingsOpen(true)
        // Overlays are not yet permitted, so the row offers to grant. Confirming opens the system
        // overlay permission screen for a result.
        assertEquals("去授权", view(R.id.settings_permission_value).text)
        click("悬浮窗权限")
        confirm()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivityForResult.intent.action)

        // Without the permission and a running VPN, the overlay row shows the locked-feature
        // dialog instead.
        viewOf<View>(R.id.settings_overlay).performClick()
        assertEquals(app.getString(R.string.nt_settings_feature_locked), dialogTitle())
        (ShadowDialog.getLatestDialog() as AlertDialog).dismiss()

        ShadowSettings.setCanDrawOverlays(true)
        @Suppress("UNCHECKED_CAST")
        (com.github.kr328.clash.remote.Remote.broadcasts.clashRunning as androidx.lifecycle.MutableLiveData<Boolean>).value = true
        await("row refreshed") { view(R.id.settings_permission_value).text.takeIf { it == "已授权" } }
        viewOf<View>(R.id.settings_overlay).performClick()
        val shown = await("overlay service") { shadowOf(app).nextStartedService?.takeIf { it.component?.className == WardrobeOverlayService::class.java.name } }
        // The shown overlay can be turned off after the VPN stopped.
        val overlay = Robolectric.buildService(WardrobeOverlayService::class.java, shown).create()
        com.github.kr328.clash.remote.Remote.broadcasts.clashRunning.value = false
        viewOf<View>(R.id.settings_overlay).performClick()
        await("overlay stopped") { shadowOf(app).nextStoppedService?.takeIf { it.component?.className == WardrobeOverlayService::class.java.name } }
        overlay.destroy()

        val panel = app.getSharedPreferences("wardrobe_panel", 0)
        panel.edit().putInt("left_portrait", 5).putInt("width_landscape", 300).commit()
        click("重置面板位置")
        confirm()
        // Reset removes every key of the panel's preferences, not only the two written here.
        assertTrue(panel.all.isEmpty())
        assertEquals("面板位置已重置", ShadowToast.getTextOfLatestToast())
    }

    /** Starts the engine stand-in, unless one that an earlier test class left running answers already. */
    private fun startEngine() {
        // A status call that succeeds means an engine already answers; engine then stays null, so
        // teardown leaves it alone.
        if (runCatching { EngineClient.call(JSONObject().put("op", "status")) }.isSuccess) return
        engine = LocalPacketEngine(Robolectric.buildService(EngineHost::class.java).create().get()).apply { start() }
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles so that work posted by the button, such as starting the next screen, has run
        // before the test checks it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialogTitle() = (ShadowDialog.getLatestDialog() as AlertDialog)
        .findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    /**
     * The probe runs before the deadline check, so it gets one try even if the time is already up.
     */
    private fun <T : Any> await(what: String, millis: Long = 15_000, probe: () -> T?): T {
        val end = System.currentTimeMillis() + millis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private fun <T : View> viewOf(id: Int): T = activity.findViewById(id)
    private fun view(id: Int): TextView = viewOf(id)

    /**
     * Depth-first, parent before children, hidden views included; callers filter by isShown.
     */
    private fun views(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
    }

    private fun Activity.shows(text: String) = views(window.decorView).any { it is TextView && it.isShown && it.text.toString() == text }

    private fun awaitText(vararg texts: String) = await(texts.joinToString()) { texts.all { activity.shows(it) }.takeIf { it } }

    /** Clicks the shown row or button that holds [text]. */
    private fun click(text: String) {
        var target: View = views(activity.window.decorView).first { it is TextView && it.isShown && it.text.toString() == text }
        // Labels are often not clickable themselves, so the click goes to the nearest clickable
        // ancestor, such as the row holding the label.
        while (!target.isClickable) target = target.parent as View
        target.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
