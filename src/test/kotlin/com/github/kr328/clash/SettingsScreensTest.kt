/*
 * Tests the settings activities under Robolectric. The main rows each open their screen in a fixed
 * order, and hiding the app icon is stored, drops dynamic shortcuts and keeps the app's tasks out
 * of recents. The tun stack chosen from a list reaches the engine that TunService starts, and an
 * override file is cleared only on confirming. The main looper is drained after opening each
 * activity and after each click, so posted work has run before the checks.
 */
package com.github.kr328.clash

import android.app.Activity
import android.app.ActivityManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import com.github.kr328.clash.design.store.UiStore
import com.github.kr328.clash.design.view.ActionLabel
import com.github.kr328.clash.servers.BattleRecordExportActivity
import com.github.kr328.clash.servers.EngineClient
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.service.store.ServiceStore
import com.kk.beauty.R
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private fun <T : Activity> open(type: Class<T>): T =
        Robolectric.buildActivity(type).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(view: View) {
        view.performClick()
        idle()
    }

    /**
     * Collects every TextView's text under the view, depth-first in layout order.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun settingsRowsOpenTheirScreens() {
        val activity = open(SettingsActivity::class.java)
        val rows = mutableListOf<ActionLabel>()
        fun collect(view: View) {
            // Gathers the ActionLabel rows in layout order; the clicks below follow that order.
            if (view is ActionLabel) rows += view else if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(activity.findViewById(R.id.scroll_root))
        assertEquals(activity.getString(R.string.settings_battle_recording), texts(rows[0])[0])
        // Each row's click is read back as the next started activity's class name, so the list
        // keeps the row order.
        val opened = rows.map {
            click(it)
            shadowOf(activity).nextStartedActivity.component!!.className
        }
        assertEquals(
            listOf(BattleRecordExportActivity::class.java, AppSettingsActivity::class.java, NetworkSettingsActivity::class.java,
                OverrideSettingsActivity::class.java, MetaFeatureSettingsActivity::class.java).map { it.name },
            opened,
        )
    }

    @Test
    fun hideAppIconPersistsAndDropsShortcuts() {
        val activity = open(AppSettingsActivity::class.java)
        // A dynamic shortcut is pushed first, so that hiding the icon can be seen to remove it.
        ShortcutManagerCompat.pushDynamicShortcut(activity,
            ShortcutInfoCompat.Builder(activity, "toggle").setShortLabel("t").setIntent(Intent(Intent.ACTION_VIEW)).build())
        // title_view's grandparent is the row that takes the click.
        val row = activity.findViewById<View>(R.id.title_view).parent.parent as View
        assertEquals(activity.getString(R.string.hide_app_icon), activity.findViewById<TextView>(R.id.title_view).text)
        click(row)
        assertTrue(UiStore(activity).hideAppIcon)
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(activity).isEmpty())
        // back on the home screen, the app's tasks stay out of recents
        val task = ShadowAppTask.newInstance()
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setAppTasks(listOf(task))
        // Opening the home screen with hideAppIcon set marks the shadow app task as excluded from
        // recents.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertTrue(shadowOf(task).isExcludedFromRecents)
        home.pause().stop().destroy()
        // A second click toggles the stored setting back to false.
        click(row)
        assertFalse(UiStore(activity).hideAppIcon)
    }

    /** Starts the VPN service and answers the tun stack that its engine reports in `status`. */
    private fun engineStack(): String {
        // Creating TunService starts its engine. The status op is polled until it answers, and
        // each round advances the main looper clock 20 ms, so delayed work runs.
        val tun = Robolectric.buildService(TunService::class.java).create()
        try {
            val deadline = System.currentTimeMillis() + 15_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                runCatching { EngineClient.call(JSONObject().put("op", "status")) }.getOrNull()?.let { return it.getString("stack") }
                // Gives up after 15 s; the service is destroyed in any case, so each call starts a
                // new engine.
                check(System.currentTimeMillis() < deadline) { "engine did not start" }
                Thread.sleep(20)
            }
        } finally {
            tun.destroy()
        }
    }

    /**
     * Opens the network settings, clicks the row holding the tun stack summary and picks list item
     * index; the returned summary shows the choice.
     */
    private fun chooseTunStack(index: Int): TextView {
        val activity = open(NetworkSettingsActivity::class.java)
        val summary = activity.findViewById<TextView>(R.id.summary_view)
        click(summary.parent.parent as View)
        val list = dialog().listView
        // performItemClick takes the item's view, position and id; the adapter builds a fresh view
        // for that position.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        idle()
        return summary
    }

    @Test
    fun tunStackModeIsChosenFromTheListAndReachesTheEngine() {
        // Item 1 is mixed: the summary, the store and the engine's status all report it.
        assertEquals("混合", chooseTunStack(1).text)
        assertEquals("mixed", ServiceStore(RuntimeEnvironment.getApplication()).tunStackMode)
        assertEquals("mixed", engineStack())
        // gVisor is rewritten to system by the game network policy when the VPN starts
        chooseTunStack(2)
        assertEquals("system", engineStack())
        // A freshly opened screen also shows system, so the stored value itself was rewritten, not
        // only what the engine got.
        assertEquals("系统", open(NetworkSettingsActivity::class.java).findViewById<TextView>(R.id.summary_view).text)
    }

    @Test
    fun overrideClearRemovesTheStoredOverrideAfterConfirming() {
        val activity = open(OverrideSettingsActivity::class.java)
        val file = activity.configurationOverride.apply { writeText("{\"mode\":\"rule\"}") }
        click(activity.findViewById(R.id.clear_view))
        // Confirming with the positive button deletes the override file.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(file.exists())
    }

    @Test
    fun metaFeatureClearKeepsTheOverrideWhenCancelled() {
        val activity = open(MetaFeatureSettingsActivity::class.java)
        val file = activity.configurationOverride.apply { writeText("{}") }
        click(activity.findViewById(R.id.clear_view))
        // The negative button cancels, so the file and its contents stay.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(file.exists())
    }
}
