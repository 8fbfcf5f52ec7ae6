/*
 * Drives the wardrobe overlay service under Robolectric through its own views. Each test opens the
 * panel, then clicks labelled TextViews, long-clicks grid cells, types into the search field or
 * sends raw touch events. It then checks the service's fields, its window LayoutParams and the
 * shared preferences it writes. Clicks and grid or text checks go through await, which keeps
 * probing until it gets a non-null result, so content that loads asynchronously can settle.
 * layout() is overridden to give the overlay root a fixed 640×900 box, and click() calls it after
 * every tap so later lookups see real bounds. Calls within a test are ordered, because each check
 * depends on state left by the clicks before it.
 */
package com.github.kr328.clash.servers

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class WardrobeOverlayServiceTest : OverlayHarness() {
    /**
     * Portrait bounds of 300×400 at (10,20) are stored before open(), so the service has to read
     * them back into its LayoutParams rather than use defaults.
     */
    @Test fun panelShowsOverOtherAppsAndKeepsItsBoundsPerOrientation() {
        val panel = app.getSharedPreferences("wardrobe_panel", Context.MODE_PRIVATE)
        panel.edit().putInt("width_portrait", 300).putInt("height_portrait", 400).putInt("left_portrait", 10).putInt("top_portrait", 20).commit()
        open()
        // This is a lambda, not a value, so the window list is read again after destroy and the
        // removal is seen.
        val windows = { Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views }
        assertSame(service.window, windows().single())
        assertTrue(WardrobeOverlayService.attached.value == true)
        assertSame(service, WardrobeOverlayService.running)
        val params = service.params!!
        assertEquals(listOf(300, 400, 10, 20), listOf(params.width, params.height, params.x, params.y))
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)

        // Dragging the corner handle resizes the panel and keeps the size for this orientation.
        val handle = find { it is TextView && it.contentDescription == "调整衣柜大小" }
        // Down at (100,100), then move and up at (140,140): a 40 px drag on both axes, which gives
        // 300+40=340 wide and 400+40=440 high.
        touch(handle, MotionEvent.ACTION_DOWN, 0f)
        touch(handle, MotionEvent.ACTION_MOVE, 40f)
        touch(handle, MotionEvent.ACTION_UP, 40f)
        assertEquals(340, panel.getInt("width_portrait", 0))
        assertEquals(440, panel.getInt("height_portrait", 0))
        // Only portrait keys are written, since the test runs in portrait, and bounds for one
        // orientation must not leak into the other.
        assertFalse(panel.contains("width_landscape"))

        // Forgetting the kept bounds (the settings' reset) falls back to the defaults.
        panel.edit().clear().commit()
        // After the preferences are cleared, a forced bounds update must drop the kept 340 and
        // still give a positive width; the exact default is not pinned here.
        WardrobeOverlayService.running!!.updateWindowBounds(true)
        assertTrue(params.width != 340 && params.width > 0)

        // Destroying the service must undo what open() did: its window is removed, attached is no
        // longer true and running is cleared.
        overlay!!.destroy()
        overlay = null
        assertTrue(windows().isEmpty())
        assertFalse(WardrobeOverlayService.attached.value == true)
        assertNull(WardrobeOverlayService.running)
    }

    @Test fun tabsSwitchPagesAndTheLastTabIsRemembered() {
        open()
        assertEquals("人物", service.tab)
        click("枪械")
        assertEquals("枪械", service.tab)
        assertEquals(View.VISIBLE, service.catalogPage!!.visibility)
        click("资料")
        assertEquals(View.GONE, service.catalogPage!!.visibility)
        assertEquals(View.VISIBLE, service.profilePage!!.visibility)
        // Moving to the profile page sets the soft input mode to adjust-resize, so a keyboard
        // shrinks the panel rather than covering it.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, service.params!!.softInputMode)
        // The drawing tab is offered only in the features mode.
        assertFalse(texts().contains("绘制"))
        // The test calls applyFeatureTabVisibility after each toggle, rather than relying on the
        // store to notify the service.
        FeatureModeStore.setEnabled(app, true)
        service.applyFeatureTabVisibility()
        click("绘制")
        assertEquals(View.VISIBLE, service.drawingPage!!.visibility)
        FeatureModeStore.setEnabled(app, false)
        service.applyFeatureTabVisibility()
        // Turning the mode off while its tab is selected moves the selection back to the default
        // tab.
        assertEquals("人物", service.tab)
        click("资料")
        // Reopening after destroy shows that the last tab was persisted, not just held in the
        // destroyed instance.
        overlay!!.destroy()
        open()
        assertEquals("资料", service.tab)
    }

    @Test fun catalogFillsTheGridByCategoryAndSearchThroughTheSidebars() {
        open()
        awaitGrid("晨曦夹克")
        click("套装")
        awaitGrid("星河套装", "星河套装·暗夜")
        // twins lists the item's own id followed by its variant's id, in that order.
        assertEquals(listOf(1400001, 1400002), service.items.first { it.id == 1400001 }.twins)
        click("背包头盔")
        awaitGrid("特工背包 · 三级", "特工背包·终极")

        click("枪械")
        // Entering the weapons tab preselects weapon 101001 before any card is tapped.
        assertEquals(101001, service.weaponId)
        awaitGrid("冰霜M416")
        // Weapon cards are keyed by id and may not be built yet, so the lookup is awaited.
        await("weapon cards") { service.weaponButtons[101004] }.performClick()
        awaitGrid("烈焰AKM")
        click("枪械全部")
        // A query filters the whole-weapon list, and clearing it afterwards leaves no filter for
        // the later steps.
        typeQuery("传世")
        awaitGrid("传世P92·龙吟", "传世P92·凤鸣", "传世P92·虎啸")
        typeQuery("")

        click("载具")
        // Choosing vehicles selects vehicle card 1, which is why the category reads "vehicle:1".
        assertEquals("vehicle:1", service.category)
        awaitGrid("极速跑车涂装")
        await("vehicle cards") { service.vehicleButtons[2] }.performClick()
        awaitGrid("暗夜摩托涂装")
    }

    @Test fun favouritesAreKeptByAnchorAndShownInTheirTab() {
        // A kept favourite that is a child of an equipment group is rewritten to the group's anchor.
        val prefs = app.getSharedPreferences("wardrobe", Context.MODE_PRIVATE)
        prefs.edit().putStringSet("favorites", setOf("1501003")).commit()
        open()
        // The stored child id 1501003 is rewritten to 1501001 as soon as the service opens.
        assertEquals(setOf("1501001"), prefs.getStringSet("favorites", null))
        awaitGrid("晨曦夹克")
        cell("晨曦夹克").performLongClick()
        // A long-click adds that item's id, 403001, beside the kept anchor.
        assertEquals(setOf("1501001", "403001"), prefs.getStringSet("favorites", null))
        click("收藏")
        awaitGrid("★ 晨曦夹克", "★ 特工背包 · 三级")
        // In the favourites tab, a long-click on a starred cell removes that favourite, leaving
        // only the other one.
        cell("★ 晨曦夹克").performLongClick()
        awaitGrid("★ 特工背包 · 三级")
    }

    @Test fun choosingAnItemSendsItToTheEngineAndShowsTheReceipt() {
        open()
        awaitGrid("晨曦夹克")
        cell("晨曦夹克").performClick()
        // Before startEngine the choice cannot reach the engine, and only a notice is shown.
        awaitText("引擎未连接，请先启动 VPN")
        startEngine()
        cell("晨曦夹克").performClick()
        // The receipt counts the items the engine has recorded, so a second choice in another
        // category raises it from 1 to 2.
        awaitText("已选择：晨曦夹克 · 引擎已记录 1 件")
        click("裤子")
        awaitGrid("迷彩长裤")
        cell("迷彩长裤").performClick()
        awaitText("已选择：迷彩长裤 · 引擎已记录 2 件")
    }

    @Test fun legendaryPickersSendTheChoiceAndRetryUntilTheReceiptHolds() {
        startEngine()
        open()
        click("枪械")
        click("枪械全部")
        awaitGrid("冰霜M416", "烈焰AKM", "传世P92·龙吟", "传世P92·凤鸣", "传世P92·虎啸", "鎏金平底锅")
        // Tapping a legendary pistol opens a picker over the grid.
        cell("传世P92·龙吟").performClick()
        awaitText("恢复默认")
        // Index 1 is used because the label appears twice once the picker is open, and the second
        // visible match is taken as the picker's option.
        click("传世P92·凤鸣", 1)
        awaitText("选择已保存，局内替换尚未就绪")
        // The chosen option is marked through its content description, not only through its text.
        await("selected pistol") { views().any { it.contentDescription == "传世P92·凤鸣，已选择" }.takeIf { it } }
        // The second visible close mark is the one that dismisses the picker.
        click("×", 1)

        // The engine keeps no melee selection yet; the first choice stays unconfirmed until the
        // Lua runtime is ensured and the selection is read back.
        cell("鎏金平底锅").performClick()
        awaitText("尚未选择传世近战，点选后全局生效")
        click("传世平底锅·鎏金")
        awaitText("连接恢复中，正在核对已保存选择（1/2）…")
        // 400 ms of main-looper time lets the pending re-check run, and the saved choice then
        // replaces the "1/2" progress text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        awaitText("已保存：传世平底锅·鎏金")
        assertEquals(9809001, service.legendaryMeleeState.choice)
        // Asking for the Lua runtime with an empty feature list still reports legendary_melee, so
        // the melee choice already loaded it.
        val loaded = EngineClient.call(JSONObject().put("op", "lua-runtime-ensure").put("features", org.json.JSONArray()))
        assertEquals("legendary_melee", loaded.getJSONArray("features").getString(0))
    }

    override fun layout() {
        // Returns quietly when no overlay is open, so tests can call it at any point.
        val root = overlay?.get()?.window ?: return
        root.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 640, 900)
    }

    /**
     * index picks the nth visible TextView with exactly that text. The label's ancestors are then
     * walked up to the first view with a click listener, since labels sit inside clickable
     * containers. first throws if no such ancestor exists.
     */
    private fun click(text: String, index: Int = 0) {
        await(text) { views().filter { shown(it) && it is TextView && it.text.toString() == text }.toList().getOrNull(index) }.let { view ->
            generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        }
        layout()
    }

    /**
     * A grid cell is taken to be the direct parent of its name label.
     */
    private fun cell(text: String): View = find { it is TextView && it.text.toString() == text }.parent as View

    private fun typeQuery(text: String) {
        (find { it is android.widget.EditText } as TextView).text = text
    }

    /**
     * Every grid child is a ViewGroup whose second child holds the name. The wait ends only when
     * the names match in both content and order.
     */
    private fun awaitGrid(vararg names: String) = await(names.joinToString()) {
        val grid = service.grid!!
        (0 until grid.childCount).map { ((grid.getChildAt(it) as ViewGroup).getChildAt(1) as TextView).text.toString() }
            .takeIf { it == names.toList() }
    }

    /**
     * Each event starts at (100,100) and shifts both axes by delta. Down time and event time are
     * the same value, taken when the event is made.
     */
    private fun touch(view: View, action: Int, delta: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100f + delta, 100f + delta, 0))
    }
}
