package com.github.kr328.clash

import android.app.Activity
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
import com.github.kr328.clash.service.store.ServiceStore
import com.kk.beauty.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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
            if (view is ActionLabel) rows += view else if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(activity.findViewById(R.id.scroll_root))
        assertEquals(activity.getString(R.string.settings_battle_recording), texts(rows[0])[0])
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
        ShortcutManagerCompat.pushDynamicShortcut(activity,
            ShortcutInfoCompat.Builder(activity, "toggle").setShortLabel("t").setIntent(Intent(Intent.ACTION_VIEW)).build())
        val row = activity.findViewById<View>(R.id.title_view).parent.parent as View
        assertEquals(activity.getString(R.string.hide_app_icon), activity.findViewById<TextView>(R.id.title_view).text)
        click(row)
        assertTrue(UiStore(activity).hideAppIcon)
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(activity).isEmpty())
        click(row)
        assertFalse(UiStore(activity).hideAppIcon)
    }

    @Test
    fun tunStackModeIsChosenFromTheList() {
        val activity = open(NetworkSettingsActivity::class.java)
        val summary = activity.findViewById<TextView>(R.id.summary_view)
        click(summary.parent.parent as View)
        val list = dialog().listView
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        idle()
        assertEquals("mixed", ServiceStore(activity).tunStackMode)
        assertEquals("混合", summary.text)
    }

    @Test
    fun overrideClearRemovesTheStoredOverrideAfterConfirming() {
        val activity = open(OverrideSettingsActivity::class.java)
        val file = activity.configurationOverride.apply { writeText("{\"mode\":\"rule\"}") }
        click(activity.findViewById(R.id.clear_view))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(file.exists())
    }

    @Test
    fun metaFeatureClearKeepsTheOverrideWhenCancelled() {
        val activity = open(MetaFeatureSettingsActivity::class.java)
        val file = activity.configurationOverride.apply { writeText("{}") }
        click(activity.findViewById(R.id.clear_view))
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(file.exists())
    }
}
