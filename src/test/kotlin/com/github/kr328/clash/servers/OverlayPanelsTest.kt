package com.github.kr328.clash.servers

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.github.kr328.clash.core.fwq.LocalCapability
import com.github.kr328.clash.core.fwq.PersonalProfileStore
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayPanelsTest : OverlayHarness() {
    @Test fun effectSwitchesAreWrittenAndConfirmedByTheEngine() {
        open()
        click("其他")
        await("unconfirmed") { texts().firstOrNull { it.startsWith("特效设置未确认：") && it.endsWith("请保持 VPN 运行后刷新。") } }
        startEngine()
        click("刷新武器特效")
        awaitText("特效设置已读取 · 修改后自动保存")
        val before = engine("weapon-effects-status").getJSONObject("switches").getBoolean("muzzleFlash")
        toggle("开火特效")
        awaitText("特效设置已保存并核对")
        assertEquals(!before, engine("weapon-effects-status").getJSONObject("switches").getBoolean("muzzleFlash"))
        assertEquals(!before, (find { it is CompoundButton && it.text == "开火特效" } as CompoundButton).isChecked)
    }

    @Test fun profileIsValidatedAndSaved() {
        open()
        click("资料")
        edit("资料 游戏等级", "0")
        save()
        awaitText("游戏等级范围为 1–100")
        edit("资料 游戏名字", "新名字")
        edit("资料 游戏等级", "88")
        edit("资料 收藏家等级", "55")
        save()
        awaitText("资料已保存，主页资料已刷新")
        val saved = PersonalProfileStore.read(app)
        assertEquals("新名字", saved.getString("name"))
        assertEquals(88, saved.getInt("playerLevel"))
        assertEquals("卓越收藏家", saved.getString("collectorTitle"))
    }

    @Test fun otherFeaturesAreWrittenReadBackAndResetAtStart() {
        startEngine()
        open()
        click("其他")
        awaitText("其他功能已读取 · 修改后自动保存")
        toggle("人物金光")
        awaitText("其他功能已保存并核对")
        assertTrue(settings().getBoolean("characterGold"))
        val distance = settings().getInt("wideAngleDistance")
        click("＋")
        awaitText("广角距离 · ${distance + 50}")
        click("紫")
        click("应用底色")
        await("colour") { settings().takeIf { it.getInt("wardrobeGridQuality") == 104 && it.getBoolean("wardrobeGridColorEnabled") } }

        // A write against a revision that changed meanwhile is refused, and the page reads again.
        val training = await("idle") { (find { it is CompoundButton && it.text == "地铁训练营实体美化" } as CompoundButton).takeIf { it.isEnabled } }
        val revision = engine("other-features-status").getLong("revision")
        EngineClient.call(JSONObject().put("op", "other-features").put("expectedRevision", revision).put("settings", JSONObject().put("bigPlane", true)))
        training.performClick()
        await("re-read") { (find { it is CompoundButton && it.text == "大飞机美化" } as CompoundButton).isChecked.takeIf { it } }
        assertFalse(settings().getBoolean("metroTraining"))

        // The next overlay start turns the reset features off again.
        overlay!!.destroy()
        open()
        click("其他")
        await("startup reset") { settings().takeUnless { it.getBoolean("characterGold") } }
    }

    @Test fun luaWeaponSwitchesGoThroughTheRuntimeAndClosingIsConfirmed() {
        startEngine()
        open()
        click("其他")
        val main = await("lua") { (find { it is CompoundButton && it.text == "Lua 武器功能" } as CompoundButton).takeIf { it.isEnabled } }
        if (main.isChecked) main.performClick()
        toggle("Lua 武器功能")
        awaitText("Lua 武器功能已确认")
        toggle("无后座")
        await("no recoil") { engine("lua-weapon-status").takeIf { it.getBoolean("noRecoil") } }
        toggle("Lua 武器功能")
        awaitText("Lua 武器功能已全部关闭")
        val status = engine("lua-weapon-status")
        assertFalse(status.getBoolean("editionEnabled") || status.getBoolean("noRecoil"))
    }

    @Test fun drawingLayerDrawsTheEngineFramesAndKeepsItsSettings() {
        FeatureModeStore.setEnabled(app, true)
        startEngine()
        open()
        click("绘制")
        toggle("绘制")
        val frame = await("frame") { service.drawing.layer?.frame }
        assertEquals("lua", frame.getString("source"))
        assertEquals(3, frame.getJSONArray("targets").length())
        // The layer draws each target as a red dot where the engine puts it.
        val layer = service.drawing.layer!!
        layer.layout(0, 0, 400, 800)
        val bitmap = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888)
        layer.draw(Canvas(bitmap))
        val target = layer.frame!!.getJSONArray("targets").getJSONObject(0)
        assertEquals(Color.rgb(255, 59, 48), bitmap.getPixel((target.getDouble("x") * 400).toInt(), (target.getDouble("y") * 800).toInt()))
        assertEquals(2, windows().size)
        click("＋")
        awaitText("字体大小 · 13dp")
        click("→")
        val preferences = app.getSharedPreferences("drawing", Context.MODE_PRIVATE)
        assertEquals(13, preferences.getInt("font-size", 0))
        assertEquals(20, preferences.getInt("radar-offset-x", 0))
        toggle("绘制")
        assertNull(service.drawing.layer)
        assertEquals(listOf(service.window), windows())
        assertFalse(preferences.getBoolean("enabled", true))
    }

    @Test fun battleRecordsAreCopiedToTheDiagnosticsFolder() {
        val records = LocalCapability.directory(app).apply { mkdirs() }
        File(records, "battle-20250101-101010-001-1.csv").writeText("a,b\n1,2\n")
        File(records, "battle-20250102-101010-001-2.csv").writeText("a,b\n3,4\n")
        File(records, "notes.csv").writeText("x")
        val exported = File(app.getExternalFilesDir(null), "diagnostics")
        val activity = Robolectric.buildActivity(BattleRecordExportActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已导出 2 个对局记录（16 字节）"))
        assertEquals("a,b\n3,4\n", File(exported, "battle-20250102-101010-001-2.csv").readText())

        // A picked recording replaces the copies of the previous export.
        activity.onActivityResult(702, Activity.RESULT_OK, Intent().setData(Uri.parse("file:///x/battle-20250101-101010-001-1.csv")))
        assertEquals(listOf("battle-20250101-101010-001-1.csv"), exported.list()!!.filter { it.endsWith(".csv") })
        activity.onActivityResult(702, Activity.RESULT_CANCELED, null)
        assertEquals("已取消导出对局记录", ShadowToast.getTextOfLatestToast())

        open()
        click("其他")
        click("导出对局记录")
        assertEquals(BattleRecordExportActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    private fun windows() = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE) as WindowManager).views

    private fun settings() = engine("other-features-status").getJSONObject("settings")

    private fun click(text: String) {
        val view = find { it is TextView && it !is CompoundButton && it.text.toString() == text }
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    }

    private fun toggle(text: String) {
        await(text) { (find { it is CompoundButton && it.text == text } as CompoundButton).takeIf { it.isEnabled } }.performClick()
    }

    private fun edit(description: String, text: String) =
        (find { it is EditText && it.contentDescription == description } as EditText).setText(text)

    private fun save() {
        click("保存资料")
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }
}
